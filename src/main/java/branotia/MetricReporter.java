/*
 * Sends usage metrics to a server off the main thread through one shared instance. The report
 * methods build a JSON payload, add routing fields and queue it on a background HandlerThread with
 * a type of 1, 2 or 3. The handler then removes those fields and passes them, with the payload, to
 * the matching API client call. The thread and handler are created on first use, and after each
 * processed metric a stop is scheduled one minute later, so an idle reporter ends its thread and
 * the next report starts a new one.
 */
package branotia;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricReporter {

    public static final String TAG = MetricReporter.class.getSimpleName() + "-Drabedor";
    public HandlerThread metricThread;
    public Handler metricHandler;

    /**
     * Runs on the metric thread: 99 stops it, 1 to 3 send a metric, and other values are dropped.
     */
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    stopThread();
                    break;
                case 1:
                case 2:
                case 3:
                    processMessage(msg.obj, msg.what);
                    break;
                default:
            }
            return true;
        }
    };

    /**
     * The nested class loads on the first getInstance call, which creates the single instance
     * lazily.
     */
    public static class Holder {
        public static final MetricReporter INSTANCE = new MetricReporter();

        public static MetricReporter getInstance() {
            return INSTANCE;
        }
    }

    public static MetricReporter getInstance() {
        return Holder.getInstance();
    }

    public MetricReporter() {
    }

    /**
     * Recreates whatever stopThread cleared. The thread is started before getLooper, which waits
     * until its looper exists.
     */
    public final synchronized void ensureThread() {
        if (metricThread == null) {
            metricThread = new HandlerThread("DRABEDOR_2FA_METRIC_HANDLER_THREAD", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            metricThread.start();
        }
        if (metricHandler == null) {
            metricHandler = new Handler(metricThread.getLooper(), messageCallback);
        }
    }

    public final void processMessage(Object msgObj, int what) {
        if (msgObj != null) {
            try {
                JSONObject payload = (JSONObject) msgObj;

                Log.i(TAG, payload.opt("screen") + "_" + payload.opt("event"));

                DrabedorApiClient client = DrabedorApiClient.getInstance();
                ValueHolder holder = null;
                // Routing fields are removed from the payload before the call, so they travel as
                // arguments rather than inside the sent JSON.
                String hostUrl = (String) payload.remove("host_url");
                switch (what) {
                    case 1:
                        // Only type 1 passes the customer id and access token as separate
                        // arguments.
                        String customerId = (String) payload.remove("customer_id");
                        String mkAccessToken = (String) payload.remove("mkAccessToken");
                        holder = client.twoFaMetrics(hostUrl, payload, customerId, mkAccessToken);
                        break;
                    case 2:
                        holder = client.checkoutMetrics(hostUrl, payload);
                        break;
                    case 3:
                        holder = client.generalMetrics(hostUrl, payload);
                        break;
                }

                // A logged -1 means no result came back.
                int retCode = -1;
                if (holder != null) {
                    retCode = holder.getKind();
                }
                Log.i(TAG, "COMPLETE-" + payload.opt("screen") + "_" + payload.opt("event") + "_" + retCode);
            } catch (Exception e) {
                DrabedorHelper.logException(TAG, e);
            }
        }

        // stop the thread after a minute without new metrics
        if (metricHandler != null) {
            // Removing first keeps a single pending stop, so the minute counts from the latest
            // metric. For example, metrics at 0 s and 30 s end the thread at about 90 s.
            metricHandler.removeMessages(99);
            metricHandler.sendMessageDelayed(metricHandler.obtainMessage(99), 60000L);
        }
    }

    public final synchronized void sendMessage(JSONObject payload, int metricEvent) {
        ensureThread();
        if (metricHandler != null) {
            // A queued stop is cancelled so it cannot end the thread while this metric waits.
            metricHandler.removeMessages(99);
            metricHandler.sendMessage(metricHandler.obtainMessage(metricEvent, payload));
        }
    }

    public final synchronized void stopThread() {
        if (metricHandler != null) {
            if (metricHandler.hasMessages(1) || metricHandler.hasMessages(2) || metricHandler.hasMessages(3)) {
                return; // a metric came in meanwhile: once sent, the stop is scheduled again
            }
            // Clearing both fields lets the next sendMessage build a fresh thread and handler.
            metricHandler.removeCallbacksAndMessages(null);
            metricHandler = null;
        }
        if (metricThread != null) {
            try {
                // quitSafely lets messages that are already due run before the looper ends.
                metricThread.quitSafely();
            } catch (Exception e) {
                DrabedorHelper.logException(TAG, e);
            }
            metricThread = null;
        }
    }

    public void reportRegistration(final Activity activity, final EncryptedPrefs prefs,
                                                final CheckoutSession session, final String event,
                                                final String screen, final String pageOpenTime, final String timeStamp) {
        // Nothing is sent unless session and activity exist and screen, open time and timestamp
        // are non-empty.
        if (session != null && activity != null && DrabedorHelper.isNotEmpty(screen) && DrabedorHelper.isNotEmpty(pageOpenTime) && DrabedorHelper.isNotEmpty(timeStamp)) {
            final JSONObject payload = PayloadBuilder.buildBasicPayload(activity, prefs, session, event, screen, pageOpenTime, timeStamp, FingerprintKeyStore.getAllStatuses(activity, prefs));
            try {
                payload.put("host_url", DrabedorHelper.getTargetServerUrl(prefs));
                // A missing id or token falls back to an empty string.
                payload.put("customer_id", prefs.getString("branotia_customer_id", ""));
                payload.put("mkAccessToken", prefs.getString("branotia_mk_accesstoken_reg", ""));
            } catch (JSONException e) {
                DrabedorHelper.logException(TAG, e);
            }
            sendMessage(payload, 1);
        }
    }

    public void reportIntent(final Activity activity, final EncryptedPrefs prefs,
                                          final CheckoutSession session, final String event,
                                          final String screen, final String pageOpenTime, final String timeStamp,
                                          String intentInput, String intentOutput) {
        if (session != null && activity != null && DrabedorHelper.isNotEmpty(screen) && DrabedorHelper.isNotEmpty(pageOpenTime) && DrabedorHelper.isNotEmpty(timeStamp)) {
            final JSONObject payload = PayloadBuilder.buildPayload(activity, prefs, session, event, screen, pageOpenTime, timeStamp, null, true);
            try {
                payload.put("host_url", DrabedorHelper.getTargetServerUrl(prefs));
                payload.put("intent_input", intentInput);
                payload.put("intent_output", intentOutput);
            } catch (JSONException e) {
                DrabedorHelper.logException(TAG, e);
            }
            sendMessage(payload, 2);
        }
    }

    public void reportPayment(final Activity activity, final EncryptedPrefs prefs,
                                           final CheckoutSession session, final String event,
                                           final String screen, final String pageOpenTime, final String timeStamp) {
        // Unlike the other two reports, an empty screen does not stop this one.
        if (session != null && activity != null && DrabedorHelper.isNotEmpty(pageOpenTime) && DrabedorHelper.isNotEmpty(timeStamp)) {
            final JSONObject payload = PayloadBuilder.buildPayload(activity, prefs, session, event, screen, pageOpenTime, timeStamp, null, true);
            try {
                payload.put("host_url", DrabedorHelper.getTargetServerUrl(prefs));
                // A missing id gives null, and put with null removes the key, so the payload then
                // has no customer_id.
                payload.put("customer_id", prefs.getStringOrNull("branotia_customer_id"));
            } catch (JSONException e) {
                DrabedorHelper.logException(TAG, e);
            }
            sendMessage(payload, 3);
        }
    }
}
