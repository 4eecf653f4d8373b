/*
 * Polls a payment status service over HTTP and reports the outcome. The two runnables, once posted
 * on their handlers by other code, call postStatusRequest with "VERIFY" or "FINISH", which POSTs
 * the payuId to /upi/verify or /upi/finish. The async task hands the reply to networkCallback, and
 * onPayuNetworkAsyncTaskResponse reposts verifyRunnable while the status is pending, or passes a
 * final status to verifyResponseListener. cancelPendingCallbacks ends the loop by removing and
 * nulling both handler/runnable pairs, so later repost checks fail.
 */
package com.payu.socketverification.polling;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.payu.payuanalytics.analytics.model.AnalyticsLogger;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.SocketEventListenerHolder;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.SocketUtils;
import com.payu.socketverification.util.VerificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits from SocketHandler and takes async network results through
 * PayuNetworkAsyncTaskInterface.
 */
public class UpiStatusPoller extends SocketHandler implements  PayuNetworkAsyncTaskInterface{


    /**
     * Logs the cancel, stops any scheduled verify or finish request, then tells the shared socket
     * listener if one is registered.
     */
    @Override
    public void onTranscationCancelled() {
        logAnalytics("_onTranscationCancelled", merchantKey, transactionId);
        cancelPendingCallbacks();
        PayUSocketEventListener payUSocketEventListener;
        if ((payUSocketEventListener = SocketEventListenerHolder.SINGLETON.socketEventListener) != null) {
            payUSocketEventListener.transactionCancelled();
        }
    }

    /**
     * Each pair is removed only when both handler and runnable are set; nulling them is what makes
     * the later null checks stop repeated polling.
     */
    public void cancelPendingCallbacks() {
        if (this.finishHandler != null && this.finishRunnable != null) {
            this.finishHandler.removeCallbacks(this.finishRunnable);
            this.finishHandler = null;
            this.finishRunnable = null;
        }
        if (this.verifyHandler != null && this.verifyRunnable != null) {
            this.verifyHandler.removeCallbacks(this.verifyRunnable);
            this.verifyHandler = null;
            this.verifyRunnable = null;
        }
    }

    /**
     * Any value other than "VERIFY" is sent to /upi/finish.
     */
    public final void postStatusRequest(String webServiceType) {
        PayUNetworkAsyncTaskData postData = new PayUNetworkAsyncTaskData();
        postData.setHttpMethod("POST");
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("payuId", this.config.payuId);
        } catch (JSONException e) {
            SocketUtils.log(e.getMessage());
            PayUSocketEventListener payUSocketEventListener;
            if ((payUSocketEventListener = SocketEventListenerHolder.SINGLETON.socketEventListener) != null) {
                payUSocketEventListener.errorReceived(1003, "Parsing " + e.getMessage());
            }
            cancelPendingCallbacks();
            // Analytics are sent only while the activity is alive, so no context is taken from a
            // finishing or destroyed screen.
            if (activity!=null && !activity.isFinishing() && !activity.isDestroyed()) {
                analyticsLogger.log(SocketUtils.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", "error1003_Parsing " + e.getMessage(), null, merchantKey, transactionId, null));
            }
        }
        if (webServiceType.equals("VERIFY")) {
            postData.setUrl(config.baseUrl + "/upi/verify");
            SocketUtils.log("Force Count Needed " + forceCountNeeded);
           SocketUtils.log("Force Count current " + forceCountCurrent);
            if (activity!=null && !activity.isFinishing() && !activity.isDestroyed())
                logAnalytics("/upi/verify", merchantKey, transactionId);
            // Every forceCountNeeded-th verify call sends force true. With 3: call 1 sends false
            // (counter 2), call 2 false (counter 3), call 3 true (counter back to 1). With the
            // default -1 the counter, counting up from 1, does not meet it, so force stays false.
            if (forceCountCurrent == forceCountNeeded) {
                forceCountCurrent = 1;
                try {
                    jsonData.put("force", true);
                } catch (JSONException e) {
                    PayUSocketEventListener payUSocketEventListener2;
                    if ((payUSocketEventListener2 = SocketEventListenerHolder.SINGLETON.socketEventListener) != null) {
                        payUSocketEventListener2.errorReceived(1003, "Verify Polling " + e.getMessage());
                    }
                    SocketUtils.log(e.getMessage());
                    cancelPendingCallbacks();
                }
            } else {
                try {
                    jsonData.put("force", false);
                } catch (JSONException e) {
                    SocketUtils.log(e.getMessage());
                }
                forceCountCurrent++;
            }
        } else {
            if (activity!=null && !activity.isFinishing() && !activity.isDestroyed())
                logAnalytics("finish_using_http", merchantKey, transactionId);
            postData.setUrl(config.baseUrl + "/upi/finish");
        }
        // The body is the JSON text holding payuId and, for verify calls, the force flag.
        postData.setPostData(String.valueOf(jsonData));

        postData.setContentType("application/json");
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        new PayUNetworkAsyncTask(this.networkCallback, webServiceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postData);
    }

    /**
     * Catches every exception, including the NullPointerException thrown when activity is null, so
     * an analytics failure never breaks a status request.
     */
    public final void logAnalytics(String callId, String key, String txnId) {
        try {
            analyticsLogger.log(SocketUtils.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", callId, null, key, txnId, null));
        } catch (Exception e) {
            SocketUtils.log("Class analyticsLogging: keyupi_socket value" + callId + " " + e.getMessage());
        }
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String result, String type) {
        JSONObject jsonObject;
        if (verifyResponseListener != null) {
            if (activity!=null && !activity.isFinishing() && !activity.isDestroyed())
                analyticsLogger.log(SocketUtils.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", "webServiceType_" + type + "_Response_" + result, null, merchantKey, transactionId, null));
        } else {
            if (activity!=null && !activity.isFinishing() && !activity.isDestroyed())
                logAnalytics("iVerifyResponse " + (verifyResponseListener == null), merchantKey, transactionId);
        }
        if (verifyResponseListener != null) {
            PayUSocketEventListener payUSocketEventListener2;
            PayUSocketEventListener payUSocketEventListener3;
            if (type.equals("VERIFY")) {
                    if (result != null) {
                        try {
                            JSONObject jsonObject2 = new JSONObject(result);
                            if (jsonObject2.has("result")) {
                                // The result is lowercased before the lookup, so casing in the
                                // reply does not affect the pending check.
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject2.getString("result").toLowerCase())) {
                                    if (this.verifyRunnable != null && this.verifyHandler != null) {
                                        // pollingInterval is in seconds; an interval of 5
                                        // reschedules the next verify call 5000 ms later.
                                        this.verifyHandler.postDelayed(this.verifyRunnable, config.pollingInterval * 1000L);
                                    }
                                } else if (verifyResponseListener != null) {
                                    // A non-pending result is final: it is delivered once and all
                                    // scheduled calls are cancelled.
                                    verifyResponseListener.getVerifyResponse(true, SocketUtils.parseResult(jsonObject2.get("result").toString()));
                                    cancelPendingCallbacks();
                                }
                            } else if (this.verifyRunnable != null && this.verifyHandler != null) {
                                this.verifyHandler.postDelayed(this.verifyRunnable, config.pollingInterval * 1000L);
                            }
                        } catch (JSONException e) {
                            // Unparseable JSON reports error 1003 and stops polling; a null result
                            // does nothing, leaving no callback scheduled.
                            if ((payUSocketEventListener3 = SocketEventListenerHolder.SINGLETON.socketEventListener) != null) {
                                payUSocketEventListener3.errorReceived(1003, e.getMessage());
                            }
                            SocketUtils.log("Jsonexception " + e.getMessage());
                            cancelPendingCallbacks();
                        }
                    }
            } else if (type.equals("FINISH")) {
                        // A finish reply restarts the force cycle so the next verify series counts
                        // from 1.
                        forceCountCurrent = 1;
                        SocketUtils.log("Finish response " + result);
                        try {
                            jsonObject = new JSONObject(result);
                            if (jsonObject.has("result")) {
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase())) {
                                    // If polling was already cancelled, a pending finish result
                                    // falls through and the screen is closed anyway.
                                    if (this.verifyRunnable != null && this.verifyHandler != null) {
                                        this.verifyHandler.postDelayed(this.verifyRunnable, config.pollingInterval * 1000L);
                                        return; // still pending: polling goes on, the screen stays
                                    }
                                } else if (verifyResponseListener != null) {
                                    // A reply with no "result" key delivers nothing but still
                                    // reaches the cancel and finish steps below.
                                    verifyResponseListener.getVerifyResponse(true, SocketUtils.parseResult(jsonObject.get("result").toString()));
                                    cancelPendingCallbacks();
                                }
                            }
                        } catch (JSONException e2) {
                            if ((payUSocketEventListener2 = SocketEventListenerHolder.SINGLETON.socketEventListener) != null) {
                                payUSocketEventListener2.errorReceived(1003, "Server Error while finishing");
                            }
                            SocketUtils.log("Jsonexception " + e2.getMessage());
                        }

                        // Reached for final, missing and unparseable finish results alike, so
                        // those paths cancel polling and close the activity.
                        cancelPendingCallbacks();
                        if (activity!=null && !activity.isFinishing() && !activity.isDestroyed())
                            activity.finish();
            }
        }
    }

    /**
     * Set by outside code before finishRunnable is posted; stays null until then.
     */
    public Handler finishHandler;
    public Runnable finishRunnable = new Runnable() {
        public void run() {
            postStatusRequest("FINISH");
        }
    };

    public Handler verifyHandler;
    /**
     * Each run sends one verify request; the next run is only scheduled from the reply handler.
     */
    public Runnable verifyRunnable = new Runnable() {
        public void run() {
            SocketUtils.log("Post Delayed... ");
            postStatusRequest("VERIFY");
        }
    };

    /**
     * Receives the async task result; it must be an object whose handler drives the polling loop
     * for replies to be acted on.
     */
    public PayuNetworkAsyncTaskInterface networkCallback;

    public String transactionId;

    public String merchantKey;

    public VerificationConfig config;

    /**
     * The final status goes here; while it is null replies are only logged.
     */
    public IVerifyResponse verifyResponseListener;

    public Activity activity;


    public AnalyticsLogger analyticsLogger;

    /**
     * Number of verify calls per forced check; -1 by default.
     */
    public int forceCountNeeded = -1;

    /**
     * Position in the current force cycle, starting at 1 and reset to 1 after a forced call or a
     * finish reply.
     */
    public int forceCountCurrent = 1;
}
