package branotia;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class InitManager {

    private static final String TAG = InitManager.class.getSimpleName() + "-Drabedor";
    private Map<String, SessionState> pendingRequests;
    private Thread initThread;
    private final Object lock = new Object();
    private HashMap<String, Set<ResultListener>> listeners;
    private InitManager() {
        if (getInstance() != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class");
        }
    }

    public static InitManager getInstance() {
        return InitManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final InitManager INSTANCE = new InitManager();
    }

    public synchronized void init(final Activity activity, final EncryptedPrefs prefs, final CheckoutSession checkoutSession, final String tag){
        interruptInitThread();
        if (pendingRequests == null)
            pendingRequests = Collections.synchronizedMap(new HashMap<>());
        if (pendingRequests.size() > 0){
            Iterator it = pendingRequests.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, SessionState> entry = (Map.Entry<String, SessionState>) it.next();
                if (!entry.getKey().equalsIgnoreCase(tag)){
                    it.remove();
                }
            }
        }
        initThread = new Thread(){
            @Override
            public void run() {
                if(prefs != null) {
                    if (prefs.contains("branotia_sdk_version_number")) {
                        prefs.removeKeys("branotia_sdk_version_number", "branotia_img_static_l_version_number", "branotia_img_dyn_l_version_number");
                    }

                    // Stored SDK mode differs from the current one
                    if (prefs.contains("branotia_sdkmode") &&
                            (!checkoutSession.getTransactionId().trim().equalsIgnoreCase(prefs.getString("branotia_sdkmode", "")))) {
                        DrabedorHelper.preservePrefs(prefs);
                    }
                    DrabedorHelper.setTargetServer(prefs, checkoutSession.getTransactionId());
                    prefs.putString2("branotia_sdkmode", checkoutSession.getTransactionId());

                    String static_resource_version = prefs.getString("branotia_img_static_version_number", "");
                    if (DrabedorHelper.isBlank(static_resource_version))
                        static_resource_version = "3.0.0";

                    String dynamic_resource_version = prefs.getString("branotia_img_dyn_version_number", "");
                    if (DrabedorHelper.isBlank(dynamic_resource_version))
                        dynamic_resource_version = "0";


                    final SessionState sessionState = new SessionState(tag);
                    ErrorInfo err = null;
                    try {
                        sessionState.setInitState("in_progress");
                        pendingRequests.put(tag, sessionState);

                        Date startReqTime = new Date();
                        DrabedorApiClient apiClient = DrabedorApiClient.getInstance();
                        org.json.JSONObject  payload = PayloadBuilder.buildOrderPayload(activity, prefs, checkoutSession, tag, static_resource_version, dynamic_resource_version);
                        ValueHolder valueHolder = apiClient.drabedorInit(DrabedorHelper.getTargetServerUrl(prefs), payload);
                        Date endReqTime = new Date();
                        long duration = endReqTime.getTime() - startReqTime.getTime();
                        long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);

                        DrabedorHelper.logByLevel(Log.ERROR, TAG, "Init Api Request Start Time: " + startReqTime.getTime() + " End Time: " + endReqTime.getTime() + ". Request Duration(In seconds): " + durationInSeconds );

                        int status = valueHolder.getKind();
                        if (status == 0) {
                            Map<String, Object> respMap = (Map<String, Object>) valueHolder.getValue();
                            if (respMap != null) {
                                Map<String, Object> img_info_map = (Map<String, Object>) respMap.get("image_info");
                                if (img_info_map != null)
                                    ImageSyncManager.getInstance().syncImages(activity, prefs, img_info_map);

                                Map<String, Object> sdk_action = (Map<String, Object>) respMap.get("sdk_action");
                                if (sdk_action != null) {
                                    boolean reset_sdk = (boolean)sdk_action.get("reset_sdk");
                                    boolean reset_profile = (boolean)sdk_action.get("reset_profile");
                                    boolean change_phone_number = (boolean)sdk_action.get("change_phone_number");
                                    if (reset_sdk) {
                                        DrabedorHelper.preservePrefs(prefs);
                                    } else if (reset_profile) {
                                        DrabedorHelper.clearSessionPrefs(prefs);
                                    } else if(change_phone_number) {
                                        DrabedorHelper.clearSessionPrefs(prefs);
                                        prefs.putBoolean2("branotia_changePhone", true);
                                        DrabedorHelper.logByLevel(Log.ERROR, TAG, "Phone number changed");
                                    }
                                }

                                //check for bank list
                                ArrayList<Integer> fobBank = (ArrayList<Integer>) respMap.get("fob_bank_list");
                                if (fobBank != null && fobBank.size() > 0)
                                    sessionState.setSelectedIds(new HashSet<Integer>(fobBank));

                                //check for page map
                                Map<Integer, ArrayList<Integer>> pageMap = (Map<Integer, ArrayList<Integer>>) respMap.get("enabled_banks");
                                if (pageMap != null)
                                    sessionState.setPageMap(pageMap);

                                //check for alt page map
                                Map<Integer, ArrayList<Integer>> altMap = (Map<Integer, ArrayList<Integer>>) respMap.get("disabled_banks");
                                if (altMap != null)
                                    sessionState.setAltPageMap(altMap);

                                //check for payload map
                                org.json.JSONObject pMap = (org.json.JSONObject) respMap.get("bank_info");
                                if (pMap != null) {
                                    sessionState.setPayload(pMap);
                                }

                                // merchant id and merchant app id
                                sessionState.setMessage((String) respMap.get("merchant_id"));
                                sessionState.setToken((String) respMap.get("merchant_app_id"));
                                checkoutSession.setMerchantAppId(sessionState.getToken());
                                checkoutSession.setMerchantId(sessionState.getMessage());
                            }
                        }else{
                            err = valueHolder.getError();
                            if (err != null){
                                int error_code = err.getErrorCode();
                                if(checkoutSession.getMode() == 1 && error_code == 5002) {
                                    DrabedorHelper.preservePrefs(prefs);
                                }
                                String errorMsg = "Error Code: " + error_code;
                                DrabedorHelper.logByLevel(Log.ERROR, TAG, err.getMessage());
                                if (status == 1)
                                    errorMsg += ", Message: " + err.getMessage();
                                DrabedorHelper.logByLevel(Log.ERROR, TAG, errorMsg);
                            } else {
                                err = new ErrorInfo();
                                err.setMessage("Error in making init api request");
                                DrabedorHelper.logByLevel(Log.ERROR, TAG, "Error in init api with status: "+status);
                            }
                        }
                    }catch (Exception e) {
                        err = new ErrorInfo();
                        err.setMessage("Exception in init api");
                        DrabedorHelper.logException(TAG, e);
                    } finally{
                        // a later init or a cancel interrupted this request: its result is not delivered
                        if (!isInterrupted() && pendingRequests.containsKey(tag)) {
                            sessionState.setInitState((err != null) ? "failed" : "synced");
                            sessionState.handleEvent(err);
                            pendingRequests.put(tag, sessionState);
                            notifyListeners(tag, sessionState);
                        }
                    }
                }
            }
        };
        initThread.start();
    }

    public void cancel(String tag){
        interruptInitThread();
        removePendingRequest(tag);
    }

    public void addListener(String tag, ResultListener listener){
        if (listener == null)
            return;

        synchronized(lock) {
            if (listeners == null)
                listeners = new HashMap<String, Set<ResultListener>>();

            Set<ResultListener> resultListeners = null;
            if (listeners.containsKey(tag))
                resultListeners = listeners.get(tag);
            if (resultListeners == null)
                resultListeners = new HashSet<ResultListener>();

            resultListeners.add(listener);
            listeners.put(tag, resultListeners);
            listener.onResult(1, pendingRequests != null ? pendingRequests.get(tag) : null);
        }
    }

    private void notifyListeners(String tag, SessionState sessionState) {
        if (listeners == null)
            return ;

        HashMap<String, Set<ResultListener> > vistors;
        synchronized(lock) {
            vistors = new HashMap <String, Set<ResultListener>>(listeners);
        }
        if (vistors.containsKey(tag)) {
            Set<ResultListener> visitor = vistors.get(tag);
            if (visitor != null)
                for (Iterator<ResultListener> it = visitor.iterator(); it.hasNext(); ) {
                    it.next().onResult(1, sessionState);
                }
        }
        vistors.clear();
    }

    public synchronized void clearRequestData(String tag) {
        if (pendingRequests != null && pendingRequests.containsKey(tag)) {
            SessionState sessionState = pendingRequests.get(tag);
            if (sessionState != null) {
                sessionState.setAltPageMap(null);
                sessionState.setPageMap(null);
                sessionState.setSelectedIds(null);
            }
        }
    }

    public void removeListener(String tag, ResultListener listener){
        if (listener == null)
            return;

        synchronized(lock) {
            if (listeners != null && listeners.containsKey(tag)) {
                final Set<ResultListener> rL = listeners.get(tag);
                if (rL != null) {
                    rL.remove(listener);
                }
                if (rL == null || rL.size() == 0)
                    listeners.remove(tag);
            }
        }
    }

    public interface ResultListener{
        Object onResult(int status, Object sessionState);
    }
    private void interruptInitThread(){
        if (null != this.initThread){
            this.initThread.interrupt();
            this.initThread = null;
        }
    }
    public synchronized void removePendingRequest(String tag){
        if (pendingRequests != null)
            pendingRequests.remove(tag);
    }
}
