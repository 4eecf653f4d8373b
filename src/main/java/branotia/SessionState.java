/*
 * Holds one session's state in a Serializable object, set and read through plain accessors. It
 * covers token, message, bank details, two page maps, selected ids, a JSON payload and a verified
 * flag.
 */
package branotia;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * A serializable holder for session state.
 */
public class SessionState implements Serializable {
    public String message;
    public String token;
    public BankDetails state;
    public Map<Integer, ArrayList<Integer>> pageMap;
    public Map<Integer, ArrayList<Integer>> altPageMap;
    public String initState;
    public Set<Integer> selectedIds;
    /**
     * Transient, so the payload is null after deserialization and must be set again.
     */
    public transient JSONObject payload;
    /**
     * False until setVerified is called.
     */
    public boolean verified;

    /**
     * Only the initial state is set here, and every other field starts null or false.
     */
    public SessionState (String initState) {
        this.initState = initState;
    }
    /**
     * Does nothing, so events passed here change no state.
     */
    public void handleEvent(SessionEvent event) {

    }

    public BankDetails getState() {
        return state;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAltPageMap(Map<Integer, ArrayList<Integer>> altPageMap) {
        this.altPageMap = altPageMap;
    }

    public void setSelectedIds(Set<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setState(BankDetails state) {
        this.state = state;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPageMap(Map<Integer, ArrayList<Integer>> pageMap) {
        this.pageMap = pageMap;
    }

    public Map<Integer, ArrayList<Integer>> getAltPageMap() {
        return altPageMap;
    }

    public void setInitState(String initState) { this.initState = initState; }

    public Map<Integer, ArrayList<Integer>> getPageMap() {
        return pageMap;
    }

    public Set<Integer> getSelectedIds() {
        return selectedIds;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }

    public String getInitState() {
        return initState;
    }

    public boolean isVerified() {
        return verified;
    }
}
