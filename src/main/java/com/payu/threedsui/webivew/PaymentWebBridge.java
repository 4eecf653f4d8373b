/*
 * Connects JavaScript calls from a WebView page to the host activity. The success and failure
 * calls store response strings and the success flag in fields, then start a countdown whose length
 * comes from the shared ThreeDSUiManager timeout config. When the countdown ends, finishOnUi,
 * stopTimerAndNotify and notifyResult run in turn on the UI thread, pass both responses to the
 * registered payment callback and finish the activity. A cancel call instead posts cancelPayment,
 * which sets a cancelled result and finishes at once. Each of these steps first checks that the
 * activity is neither finishing nor destroyed, and does nothing otherwise.
 */
package com.payu.threedsui.webivew;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.payu.threedsui.ThreeDSUiManager;

import java.util.HashMap;
import java.util.Map;

public final class PaymentWebBridge {
    public final Activity activity;
    /**
     * Holds the countdown that startTimer created last; it is null until the first start, so
     * stopTimerAndNotify cancels only when it is set.
     */
    public CountDownTimer timer;
    public String merchantResponse;
    /**
     * Set only by onPayuFailure, so on the other paths the callback map carries null under
     * payUResponse.
     */
    public String payUResponse;
    /**
     * Starts false and only onSuccess sets it true; notifyResult uses it to pick onPaymentSuccess
     * or onPaymentFailure.
     */
    public boolean success;

    public PaymentWebBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void onCancel() {
        // Passes an empty message; the overload does not read its message.
        onCancel("");
    }

    @JavascriptInterface
    public final void onCancel(String message) {
        Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
        } else if (activity == null ? true : activity.isDestroyed()) {
        } else {
            Activity activity2 = this.activity;
            if (activity2 != null) {
                // Cancelling shows a toast and finishes the activity, so the work is posted to the
                // UI thread.
                activity2.runOnUiThread(() -> cancelPayment(this));
            }
        }
    }

    @JavascriptInterface
    public final void onFailure(String payuResponse) {
        // Leaves success as it is, which is false unless onSuccess ran earlier.
        this.merchantResponse = payuResponse;
        startTimer();
    }

    @JavascriptInterface
    public final void onPayuFailure(String payuResponse) {
        Activity activity = this.activity;
        if (activity != null) {
            success = false;
            this.payUResponse = payuResponse;
            startTimer();
        }
    }

    @JavascriptInterface
    public final void onSuccess(String payuResponse) {
        merchantResponse = payuResponse;
        success = true;
        startTimer();
    }

    public final void startTimer() {
        // start the timer on the UI thread (the page calls in on the bridge thread) and end the activity after the timeout
        long time = ThreeDSUiManager.INSTANCE.getConfig().getTimeoutConfig().getTimeoutMillis();
        activity.runOnUiThread(() -> timer = new CountDownTimer(time, 1000L) {
            @Override
            public void onFinish() {
                Activity activity = PaymentWebBridge.this.activity;
                if (activity == null || activity.isFinishing()) {
                } else if (activity == null ? true : activity.isDestroyed()) {
                } else {
                    Activity activity2 = activity;
                    if (activity2 != null) {
                        activity2.runOnUiThread(() -> finishOnUi(PaymentWebBridge.this));
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start());
    }

    public final void stopTimerAndNotify() {
        if (timer != null) {
            // Stops a countdown that is still running, so it cannot report the result a second
            // time.
            timer.cancel();
        }
        Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
        } else if (activity == null ? true : activity.isDestroyed()) {
        } else {
            Activity activity2 = this.activity;
            if (activity2 != null) {
                activity2.runOnUiThread(() -> notifyResult(this));
            }
        }
    }

    private static final void finishOnUi(PaymentWebBridge bridge) {
        Activity activity = bridge.activity;
        if (activity == null || activity.isFinishing()) {
        } else if (activity == null ? true : activity.isDestroyed()) {
        } else {
            bridge.stopTimerAndNotify();
        }
    }

    public static final void notifyResult(PaymentWebBridge bridge) {
        Activity activity = bridge.activity;
        if (activity == null || activity.isFinishing()) {
        } else if (activity == null ? true : activity.isDestroyed()) {
        } else {
            // Both branches send the same two-entry map and differ only in which callback method
            // they call.
            if (bridge.success) {
                if (ThreeDSUiManager.INSTANCE.getPaymentCallback() != null) {
                    Map<String, String> response = new HashMap<>();
                    response.put("merchantResponse", bridge.merchantResponse);
                    response.put("payUResponse", bridge.payUResponse);
                    ThreeDSUiManager.INSTANCE.getPaymentCallback().onPaymentSuccess(response);
                }
            } else {
                if (ThreeDSUiManager.INSTANCE.getPaymentCallback() != null) {
                    Map<String, String> response = new HashMap<>();
                    response.put("merchantResponse", bridge.merchantResponse);
                    response.put("payUResponse", bridge.payUResponse);
                    ThreeDSUiManager.INSTANCE.getPaymentCallback().onPaymentFailure(response);
                }

            }

            // The activity finishes even when no payment callback is registered.
            Activity activity2 = bridge.activity;
            if (activity2 != null) {
                activity2.finish();
            }
        }
    }

    public static final void cancelPayment(PaymentWebBridge bridge) {
        Activity activity = bridge.activity;
        if (activity == null || activity.isFinishing()) {
        } else if (activity == null ? true : activity.isDestroyed()) {
        } else {
            Intent intent = new Intent();
            Toast.makeText(bridge.activity, "User cancelled it, please verify with your server.", Toast.LENGTH_SHORT).show();
            Activity activity2 = bridge.activity;
            if (activity2 != null) {
                // The launching activity receives RESULT_CANCELED with an empty intent and no
                // extras.
                activity2.setResult(Activity.RESULT_CANCELED, intent);
            }
            Activity activity3 = bridge.activity;
            if (activity3 != null) {
                activity3.finish();
            }
        }
    }

}
