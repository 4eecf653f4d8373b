/*
 * Holds one process-wide pair of callbacks, primary and secondary, and sends them JSON messages.
 * Event messages go only to the primary; status messages go to either one and clear that slot
 * after delivery. Once both slots are empty the shared instance is dropped, so the next
 * getInstance builds a fresh one. Sends, sets and clears all lock on the class object.
 */
package branotia;

import android.app.Activity;
import android.util.Log;

import com.drabedor.android.twofa.sdk.Callback;
import com.drabedor.android.twofa.sdk.DrabedorMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class CallbackManager implements Serializable {

    /**
     * Volatile so the unlocked read in getInstance sees a fully built object.
     */
    public  static  volatile CallbackManager instance ;
    public Callback primaryCallback ;
    public Callback secondaryCallback ;
    public static final String TAG = CallbackManager.class.getSimpleName() + "-Callback";

    /**
     * Any direct construction after the instance exists throws, leaving getInstance as the way in.
     */
    public CallbackManager () {
        // Only one instance may be created
        if ( instance != null){
            throw new RuntimeException("An object is already initialized");
        }
    }

    //Double Checked Algo for thread Synchronization.
    public static CallbackManager getInstance()
    {
        if(instance == null)
        {
            synchronized (CallbackManager.class)
            {
                // Double check
                if(instance == null)
                {
                    instance = new CallbackManager();
                }
            }
        }
        return instance;
    }


    /**
     * Bit 1 clears primary and bit 2 clears secondary, so 3 clears both; when both end up null the
     * instance is discarded.
     */
    public static void clearCallbacks(int whichCallbacks) {

        if (instance != null) {

            synchronized (CallbackManager.class) {
                if (instance != null) {

                    if ((whichCallbacks & 1) > 0) {
                        instance.primaryCallback = null;
                    }
                    if ((whichCallbacks & 2) > 0) {
                        instance.secondaryCallback = null;
                    }

                    if (instance.primaryCallback == null
                            && instance.secondaryCallback == null) {
                        instance = null;
                    }
                }
            }
        }
    }

    /**
     * JSON failures are only logged, and the partly filled object is still wrapped, with first
     * argument 2 versus 1 for status messages.
     */
    public final DrabedorMessage buildEventMessage(String req_ref,String screen,String value) {

        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("reference_id",req_ref);
            dataObj.put("screen",screen);
            dataObj.put("event",value);
        } catch (JSONException e) {
            DrabedorHelper.logByLevel(Log.ERROR,TAG,e.getMessage());
        }
        return new DrabedorMessage(2,dataObj);
    }


    public final DrabedorMessage buildStatusMessage(String reference_id, String status, String source, int result_code, String reason ) {

        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("reference_id",reference_id);
            dataObj.put("status",status);
            dataObj.put("source",source);
            dataObj.put("code",result_code);
            dataObj.put("message",reason);
        } catch (JSONException e) {
            DrabedorHelper.logByLevel(Log.ERROR,TAG,e.getMessage());
        }
        return new DrabedorMessage(1,dataObj);
    }


    public void sendToSecondaryAndFinish(Activity activity, String ref_id, String status, String source, int resultCode, String reasonString) {

        sendStatusToSecondary(ref_id,status,source,resultCode,reasonString);
        if ( activity != null) {
            activity.finish();
        }
    }

    public void sendToPrimaryAndFinish(Activity activity, String ref_id, String status, String source, int resultCode, String reasonString) {
        sendStatusToPrimary(ref_id,status,source,resultCode,reasonString);
        if ( activity != null) {
            activity.finish();
        }
    }

    public void sendEventToPrimary(String ref_id, String screen, String value) {


        // Uses the same class lock as clearCallbacks, so a clear cannot interleave with delivery.
        synchronized (CallbackManager.class) {

            if (primaryCallback != null) {
                primaryCallback.onMessage(buildEventMessage(ref_id, screen, value));
            }
        }
    }

    public void sendStatusToSecondary(String ref_id, String status, String source, int resultCode, String reasonString) {

        synchronized (CallbackManager.class) {

            if (secondaryCallback != null) {
                secondaryCallback.onMessage(buildStatusMessage(ref_id, status, source, resultCode, reasonString));
                // Delivery is one-shot; the nested clear re-enters the class monitor this thread
                // already holds, which Java allows, and clears the static instance's slot.
                clearSecondary();
            }
        }
    }


    public void sendStatusToPrimary(String ref_id, String status, String source, int resultCode, String reasonString) {


        synchronized (CallbackManager.class) {

            if (primaryCallback != null) {
                primaryCallback.onMessage(buildStatusMessage(ref_id, status, source, resultCode, reasonString));
                clearPrimary();
            }
        }
    }


    public static void clearSecondary() {
        clearCallbacks(2);
    }


    public static void clearPrimary() {
        clearCallbacks(1);
    }

    // set on the current instance: a send or clear on another thread may have dropped this one meanwhile
    public void setPrimaryCallback(Callback callback) {

        synchronized (CallbackManager.class) {
            getInstance().primaryCallback = callback;
        }
    }

    public void setSecondaryCallback(Callback callback) {
        synchronized (CallbackManager.class) {
            getInstance().secondaryCallback = callback;
        }
    }






}
