/*
 * Runs the checkout flow for the SDK activity, which forwards its lifecycle, back-press,
 * activity-result and event calls here. onCreate restores config and session ids from the saved
 * Bundle or the launch Intent, opens the encrypted prefs and the image loader, and then either
 * opens a standalone screen from intent extras or starts the transaction. For auth-and-pay,
 * beginTransaction arms a timeout, checks the merchant and the amount, and registers with
 * InitManager; its callback posts handleInitResult, which applies the server's bank and page maps
 * and calls verifyBankPhone to pick the first fragment. Fragments report back through onEvent
 * using integer codes, and the flow's exits dispatch a response to the config's result callback
 * and finish the activity. Config, session ids and the init, progress and fragment-load flags go
 * through onSaveInstanceState and back into onCreate.
 */
package branotia;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.enums.SdkAction;
import com.drabedor.android.twofa.model.DrabedorTextView;
import com.drabedor.android.twofa.sdk.DrabedorSDKActivity;

import branotia.core.data.CryptoException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * All flow state is held in public mutable fields. The activity is only reached through
 * activityRef, so helpers that need it fetch it again each time rather than keeping their own
 * reference.
 */
public final class SdkFlowHelper implements LifecycleCallbacks {

    public static final String TAG = SdkFlowHelper.class.getSimpleName() + "-Helper";

    /**
     * Passed to AppLauncher.launchBankApp; onActivityResult only acts on results that carry this
     * request code.
     */
    private static final int BANK_APP_REQUEST_CODE = 19436;
    /**
     * progressState starts at 0, which matches neither constant. The first showProgress(true)
     * therefore always requests the progress image, and further shows while it is already showing
     * skip the reload.
     */
    private static final int SHOW_PROGRESS = 1;
    private static final int HIDE_PROGRESS = 2;

    /**
     * True only when the payment mode is NET_BANKING and the config's flow type equals "login",
     * ignoring case.
     */
    public boolean isNetBankingFtu = false;
    /**
     * Set by onActivityResult for the bank-app request and cleared in onResume, which then handles
     * or fails the stored result.
     */
    public boolean awaitingResult = false;
    public boolean progressVisible = false;
    /**
     * True while the init state is "in_progress". In that case back press and timeout cancel the
     * init through exitWithBlock instead of closing a screen.
     */
    public boolean initInProgress = false;

    public Intent bankAppResult;
    public String globalSessionId;
    public String sessionId;
    public CheckoutSession config;
    public CheckoutData checkoutData;

    /**
     * Also travels as the token of each progress ImageRequest, so that progressImageCallback can
     * drop images that arrive after the state has changed.
     */
    public int progressState = 0;
    /**
     * handleInitResult only calls verifyBankPhone while this is 0, so a second init result, or one
     * delivered after a restore, does not open the first screen again.
     */
    public int fragmentLoadState = 0; //0 - no screen loaded yet, 1 - first screen loaded

    /**
     * Set in onCreate and set again in onResume if the referent was collected; onDestroy clears
     * and nulls it.
     */
    public WeakReference<FragmentActivity> activityRef;
    public EncryptedPrefs securePrefs;
    public ImageLoader imageLoader;
    public BitmapCache bitmapCache;
    public Handler handler;
    public Runnable timeoutRunnable;
    public ImageSyncManager imageSyncManager;
    public InitManager initManager;
    public ScreenEventListener screenListener;
    public DialogEventListener dialogListener;

    public LinearLayout loadingLayout;
    public DrabedorTextView loadingText;
    public ImageView progressImageView;
    public ProgressBar progressBar;
    public ObjectAnimator progressAnimator;

    /**
     * updateCallbacks ignores a register request while this is true, and sets it back to false
     * when it unregisters.
     */
    public boolean callbacksRegistered = false; // to restrict multiple registrations


    @Override
    public final void onPause() {
        //pause
        imageLoader.scheduleShutdown();
        // Removes the image-sync and init listeners while the activity is paused; onResume adds
        // them back.
        updateCallbacks(false);
    }

    @Override
    public final void onBackPressed() {
        //on Back press
        FragmentActivity activity = activityRef.get();
        if (activity instanceof DrabedorSDKActivity) {
            // No fragment has been shown yet, so the init is cancelled with an SDK_INIT_BLOCKED
            // response before the cancel is sent.
            if(initInProgress){
                exitWithBlock(activity,"SCREEN_BACK_PRESS_EVENT");
                CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                        "CANCELLED", "SDK", 5500,
                        activity.getString(StringResourceIds.branotia_screen_close));
                return;
            }

            String screenName = resolveScreenName(activity);
            // A blank name means the back stack is empty or its top fragment is not one of the
            // known screens, such as the placeholder.
            if (!DrabedorHelper.isBlank(screenName) && !"CHANGE_PIN_SCREEN".equalsIgnoreCase(screenName)
                    && !"FINGERPRINT_TOGGLE_SCREEN".equalsIgnoreCase(screenName)) {
                if ("NB_LANDING_SCREEN".equalsIgnoreCase(screenName)) {
                    reportIntentEvent(screenName, "SCREEN_BACK_PRESS_EVENT", config.getCheckoutId(), "");
                    closeNetBankingLanding();
                } else {
                    closeScreen(screenName, "SCREEN_BACK_PRESS_EVENT");
                }
            } else {
                // The standalone screens opened by openFragmentFromIntent have no config-bound
                // response, so only the secondary callback is told.
                CallbackManager.getInstance().sendToSecondaryAndFinish(activity, globalSessionId,
                        "CANCELLED", "SDK", 5500,
                        activity.getString(StringResourceIds.branotia_op_screen_close));
            }
        }
    }

    @Override
    public final void onDestroy() {
        //destroy
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        // Removing the pending timeout keeps it from firing after the activity is gone.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        if (bitmapCache != null) {
            bitmapCache.clearCache();
        }

        if (imageLoader != null) {
            imageLoader.shutdown();
        }

        initManager = null;
        bitmapCache = null;
        imageSyncManager = null;
    }

    @Override
    public final void onResume(EventListener host) {
        if (host == null) return;
        FragmentActivity activity = (FragmentActivity) host;
        // A reference is only ever created for the SDK activity type; any other host leaves
        // activityRef unchanged.
        if (activityRef == null || activityRef.get() == null) {
            if (activity instanceof DrabedorSDKActivity) {
                activityRef = new WeakReference<>(activity);
            }
        }

        if (activityRef != null) {
            imageLoader.attach(activityRef.get());
        }

        notifyListeners(null);
        updateCallbacks(true);

        // The bank-app result stored by onActivityResult is consumed here, after the activity
        // reference has been restored and the listeners registered.
        if (awaitingResult) {
            awaitingResult = false;
            if (bankAppResult != null) {
                handleBankAppResult();
            } else {
                // Reached when the bank app returned no intent. A failed checkout is reported and
                // the activity finishes without dispatching a response to the result callback.
                reportIntentEvent("NB_LANDING_SCREEN", "BANK_APP_CHECKOUT_FAILED", config.getCheckoutId(), "");
                activity.finish();
            }
        }

    }

    @Override
    public final void onCreate(EventListener host, Object savedState) {
        if (host == null) return;
        FragmentActivity activity = (FragmentActivity) host;

        if (activity instanceof DrabedorSDKActivity) {
            activityRef = new WeakReference<>(activity);
            handler = new Handler();
            Intent intent = activity.getIntent();

            // Restored state takes priority, so recreating the activity keeps the in-flight config
            // and flags instead of starting over from the intent extras.
            if(savedState instanceof Bundle){
                Bundle savedInstanceState = (Bundle) savedState;
                config = (CheckoutSession) savedInstanceState.getSerializable("CONFIG");
                checkoutData = (CheckoutData) savedInstanceState.getSerializable("check_out_obj");
                globalSessionId = savedInstanceState.getString("global_session_id", null);
                sessionId = savedInstanceState.getString("session_id", null);
                initInProgress = savedInstanceState.getBoolean("init_loading_state");
                progressVisible = savedInstanceState.getBoolean("progress_view_state");
                fragmentLoadState = savedInstanceState.getInt("fragment_load_state",0);
            }else if(intent != null){
                config = (CheckoutSession) intent.getSerializableExtra("CONFIG");
                globalSessionId = intent.getStringExtra("global_session_id");
                sessionId = intent.getStringExtra("session_id");
            }

            // A failure here is only logged; the null check further down ends the flow.
            try {
                securePrefs = EncryptedPrefs.getInstance(activity);
            } catch (GeneralSecurityException | IOException e) {
                DrabedorHelper.logException(TAG, e);
            }

            // The net-banking flags are set before the prefs check so that handleInternalError
            // builds its response with the right flags.
            if (config != null) {
                isNetBanking = PaymentMode.NET_BANKING == config.getPaymentMode();
                if (isNetBanking) {
                    isNetBankingFtu = "login".equalsIgnoreCase(config.getFlowType());
                }
            }

            // Without prefs there is no image loader or view binding. handleInternalError answers
            // with code 5005 and this method returns.
            if (securePrefs == null) {
                handleInternalError();
                return;
            }

            //prerequisite for image loader
            loadingLayout = activity.findViewById(ViewIds.loadingBarLay);
            progressImageView = activity.findViewById(ViewIds.progressImageView);
            progressBar = activity.findViewById(ViewIds.progressBarView);
            loadingText = activity.findViewById(ViewIds.loadingBarText);
            bitmapCache = BitmapCache.getInstance(activity.getSupportFragmentManager(), 0.25f);
            imageLoader = new ImageLoader(activity, securePrefs, bitmapCache);
            imageLoader.preload(RequiredFiles.FILE_NAMES);

            // No config means a standalone action such as changing the PIN or toggling biometrics.
            // When openFragmentFromIntent opens nothing, the activity finishes at once.
            if (config == null) {
                if (!openFragmentFromIntent(activity, intent)) {
                    activity.finish();
                }
            } else {
                // The manager singletons are fetched before beginTransaction because the
                // updateCallbacks call at its end registers with them.
                imageSyncManager = ImageSyncManager.getInstance();
                initManager = InitManager.getInstance();
                beginTransaction(activity);
            }
        }
    }

    /**
     * True when the config's payment mode is NET_BANKING; it stays false when there is no config.
     */
    public boolean isNetBanking = false;

    /**
     * Only result code 1 is forwarded to the screen and dialog listeners, as event 1253; other
     * codes are ignored.
     */
    public final ImageSyncManager.Callback imageSyncCallback = new ImageSyncManager.Callback() {
        @Override
        public Object onResult(int i, Object event) {
            if (i == 1) {
                notifyListeners(event);
            }
            return null;
        }
    };

    /**
     * The int compared with progressState is the token passed when updateProgress built the
     * request. A load that finishes after progress was hidden (state 2) is dropped. A bitmap is
     * shown with an endless 500 ms reversing scale-X animation; anything else falls back to the
     * ProgressBar.
     */
    public final ImageRequest.Callback progressImageCallback = new ImageRequest.Callback() {
        @Override
        public Object onResult(int i, Object event) {
            if (i == progressState) {
                if (progressImageView != null && event instanceof BitmapDrawable) {
                    progressImageView.setImageDrawable((BitmapDrawable) event);
                    progressAnimator = ObjectAnimator.ofFloat(progressImageView, View.SCALE_X, 1f, 0f);
                    progressAnimator.setDuration(500);
                    progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    progressAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                    progressAnimator.start();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressImageView.setVisibility(View.GONE);
                }
            }
            return null;
        }
    };

    /**
     * Only result code 1 is handled, and the work is posted to the handler that onCreate created.
     * If the activity is already gone, handleInitResult receives null and returns.
     */
    public final InitManager.ResultListener initCallback = new InitManager.ResultListener() {
        @Override
        public Object onResult(int i, final Object event) {
            if (i == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleInitResult(activityRef != null ? activityRef.get() : null, (SessionState) event);
                    }
                });
            }
            return null;
        }
    };

    /**
     * Actions other than AUTH_PAY only show the placeholder fragment. They skip the timeout, the
     * validation and the callback registration at the end.
     */
    public final void beginTransaction(FragmentActivity activity) {
        if (activity == null) {
            return;
        }

        if (ActionType.AUTH_PAY != config.getActionType()) {
            switchFragment(activity, PlaceholderFragment.newInstance(), "placeholder");
            return;
        }

        DrabedorHelper.logByLevel(Log.DEBUG, TAG, "Transaction timeout started for " + config.getTransactionTimeout());
        // The timeout value goes straight to postDelayed, so it is in milliseconds; zero or a
        // negative value disables the timeout.
        if (config.getTransactionTimeout() > 0) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    FragmentActivity currentActivity = activityRef.get();
                    if (currentActivity == null || currentActivity.isFinishing()) {
                        return;
                    }

                    // Once consent has been submitted, the timeout does nothing.
                    if (!ConsentBuilder.consentSubmitted) {
                        showProgress(false);
                        // The timeout fired before any screen loaded, so the init is cancelled and
                        // the flow ends with code 6000.
                        if(initInProgress){
                            exitWithBlock(currentActivity,"TXN_TIMEOUT_EVENT");
                            CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                                    "TIMEOUT", "SDK", 6000,
                                    activity.getString(StringResourceIds.branotia_timed_out));
                            return;
                        }

                        String screenName = resolveScreenName(currentActivity);
                        reportRegistrationEvent(screenName, "TXN_TIMEOUT_EVENT");
                        // Code 1260 with true goes to the screen listener before the timeout
                        // dialog is shown.
                        if (screenListener != null) {
                            screenListener.onResult(1260, true);
                        }
                        // The dialog callback ignores its result value. Every dismissal tears down
                        // through onDestroy, dispatches SDK_INIT_BLOCKED and finishes with code
                        // 6001.
                        DialogHelper.showMessageDialogCancelable(currentActivity, currentActivity.getString(StringResourceIds.branotia_alert_title), currentActivity.getString(StringResourceIds.branotia_timeout), new ResultListener() {
                            @Override
                            public void onResult(int result, Object o) {
                                DrabedorHelper.logByLevel(Log.DEBUG, TAG, "Transaction timeout happened: ");
                                SdkFlowHelper.this.onDestroy();
                                SessionInfo authResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.SDK_INIT_BLOCKED, activity.getString(StringResourceIds.branotia_pay_screen_close));
                                DrabedorHelper.dispatchRequest(config.getResultCallback(), authResponse, config.isMessageMode(), config.getMessageCode());
                                CallbackManager.getInstance().sendToPrimaryAndFinish(currentActivity, globalSessionId,
                                        "TIMEOUT", "SDK", 6001,
                                        currentActivity.getString(StringResourceIds.branotia_timed_out));
                            }
                        }, false, null);
                    }
                }
            };
            handler.postDelayed(timeoutRunnable, config.getTransactionTimeout());
        }

        // In mode 1 a client id found in the disabled-merchants CSV is blocked with code 5000. The
        // one exception is client "10000": for example, with list "A,10000" and client "10000" the
        // flow continues with biometrics turned off.
        if (config.getMode() == 1 && DrabedorHelper.containsCsvValue(config.getDisabledMerchants(), config.getClientId())) {
            if (!config.getClientId().equalsIgnoreCase("10000")) {
                SessionInfo authResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.MERCHANT_DISABLED, activity.getString(StringResourceIds.branotia_merchant_disabled));
                DrabedorHelper.dispatchRequest(config.getResultCallback(), authResponse, config.isMessageMode(), config.getMessageCode());
                CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                        "DISABLED", "SDK",
                        5000, activity.getString(StringResourceIds.branotia_blocked));
                return;
            } else {
                config.setBiometric(false);
            }
        }

        SessionInfo errorResponse = null;

        // Checks run in order and only the first failure is reported. For example, an exponent of
        // -1 with an amount of 0 gives INVALID_CURRENCY_EXPONENT. An amount equal to
        // Integer.MAX_VALUE is also rejected.
        if (config.getCurrencyExponent() < 0) {
            errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.INVALID_CURRENCY_EXPONENT, activity.getString(StringResourceIds.branotia_invalid_currency_exponent));
        } else if (config.getAmount() <= 0) {
            errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.ZERO_INT_VALUE, activity.getString(StringResourceIds.branotia_zero_int_value));
        } else if (config.getAmount() >= Integer.MAX_VALUE) {
            errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.GREATER_INT_VALUE, activity.getString(StringResourceIds.branotia_greater_int_value));
        }

        if (errorResponse != null) {
            DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
            CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                    "FAILED", "BANK",
                    6500, activity.getString(StringResourceIds.branotia_payment_failed));
            return;
        }

        // Registration comes last, so init results only start arriving once every check has
        // passed.
        updateCallbacks(true);
    }

    /**
     * Pops the whole back stack before the replace, so the new fragment is the only entry. The
     * same tag is used as the fragment tag and as the back-stack name, which resolveScreenName
     * relies on. Hosts that are not the SDK activity are ignored.
     */
    public final void switchFragment(FragmentActivity activity, Fragment fragment, String tag) {
        if (activity instanceof DrabedorSDKActivity) {
            FragmentManager fm = activity.getSupportFragmentManager();
            DrabedorHelper.popAllFragments(fm);
            fm.beginTransaction()
                    .replace(ViewIds.fragment_placeholder, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
            Log.i(TAG, "Switching fragments, stack size - " + fm.getBackStackEntryCount());
        }
    }

    @Override
    public Object onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean consentComplete = false;
        if (requestCode == BANK_APP_REQUEST_CODE) {
            awaitingResult = true;
            if (intent != null) {
                bankAppResult = intent;
            } else {
                checkoutData = null;
            }
        }
        return consentComplete;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            if (checkoutData != null) {
                outState.putSerializable("check_out_obj", checkoutData);
            }
            outState.putString("global_session_id", globalSessionId);
            outState.putString("session_id", sessionId);
            outState.putSerializable("CONFIG", config);
            outState.putBoolean("init_loading_state", initInProgress);
            outState.putBoolean("progress_view_state", progressVisible);
            outState.putInt("fragment_load_state",fragmentLoadState);
        }
    }

    /**
     * Passing null text also clears the loading label.
     */
    public final void showProgress(boolean uiState) {
        updateProgress(uiState, null);
    }

    /**
     * Sends the current config and session ids with each landing-screen metric; metrics is a JSON
     * string or empty.
     */
    public final void reportIntentEvent(String screenName, String event, String orderId, String metrics) {
        MetricReporter.getInstance().reportIntent(activityRef.get(), securePrefs, config, globalSessionId, sessionId, screenName, event, orderId, metrics);
    }

    public final void reportRegistrationEvent(String screenName, String event) {
        MetricReporter.getInstance().reportRegistration(activityRef.get(), securePrefs, config, globalSessionId, sessionId, screenName, event);
    }

    //updates activity ui progress
    public final synchronized void updateProgress(boolean showProgress, String loadingTextString) {
        if (loadingLayout == null) {
            return;
        }
        if (loadingText != null) {
            if (DrabedorHelper.isNotEmpty(loadingTextString)) {
                loadingText.setText(loadingTextString);
            } else {
                loadingText.setText("");
            }
        }

        progressVisible = showProgress;
        if (showProgress) {
            if (progressState != SHOW_PROGRESS) {
                progressState = SHOW_PROGRESS;
                // The request is keyed by the image view's id and carries the current
                // progressState as its token, which progressImageCallback compares against.
                ImageRequest request = new ImageRequest<>(String.valueOf(progressImageView.getId()), "progress", 0, 0, -1, 1, false, progressImageCallback, progressState);
                imageLoader.load(request);
            }
            progressImageView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
            loadingLayout.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        } else {
            // Setting the hide state before an outstanding image load returns makes
            // progressImageCallback ignore that load.
            progressState = HIDE_PROGRESS;
            loadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (progressAnimator != null) {
                progressAnimator.end();
            }
            progressImageView.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels the pending init for the global session, logs the event and dispatches
     * SDK_INIT_BLOCKED. It does not finish the activity; its callers finish through
     * sendToPrimaryAndFinish right after.
     */
    public final void exitWithBlock(FragmentActivity activity, String event){
        initManager.cancel(globalSessionId);
        MetricReporter.getInstance().reportPayment(activity, securePrefs, config, globalSessionId, sessionId, "DRABEDOR_INIT", event);
        SessionInfo authResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.SDK_INIT_BLOCKED, activity.getString(StringResourceIds.branotia_pay_screen_close));
        DrabedorHelper.dispatchRequest(config.getResultCallback(), authResponse, config.isMessageMode(), config.getMessageCode());
    }



    /**
     * Asks for confirmation before closing a screen. The OTP, PIN-setup and auth screens get their
     * own error responses; any other name keeps the default message and a null response. Nothing
     * happens unless the dialog reports 1.
     */
    public final void closeScreen(String screenName, String event) {
        if (activityRef != null && activityRef.get() != null) {
            boolean needClearPrefs = true;
            int resId;
            FragmentActivity activity = activityRef.get();
            SessionInfo errorResponse = null;
            // The default close message depends on the payment mode; only the auth screen in the
            // net-banking login flow picks a different one.
            resId = isNetBanking ? StringResourceIds.branotia_close_net_bank_ftu : StringResourceIds.branotia_close_card;

            switch (screenName) {
                case "OTP_SCREEN":
                    resId = isNetBanking ? StringResourceIds.branotia_close_net_bank_ftu : StringResourceIds.branotia_close_card;
                    errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.OTP_SCREEN_CLOSE, activity.getString(StringResourceIds.branotia_otp_screen_close));
                    break;
                case "PIN_SETUP_SCREEN":
                    resId = isNetBanking ? StringResourceIds.branotia_close_net_bank_ftu : StringResourceIds.branotia_close_card;
                    errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.PIN_SCREEN_CLOSE, activity.getString(StringResourceIds.branotia_pin_screen_close));
                    break;
                case "AUTH_SCREEN":
                    errorResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.PAY_SCREEN_CLOSE, activity.getString(StringResourceIds.branotia_pay_screen_close));
                    // Closing the auth screen keeps the stored session prefs; the other screens
                    // clear them before the response is sent.
                    needClearPrefs = false;
                    if (isNetBanking && isNetBankingFtu) {
                        resId = StringResourceIds.branotia_close_net_bank;
                    }
                    break;
            }

            // The anonymous listener can only capture effectively final locals, hence these
            // copies.
            int finalResId = resId;
            SessionInfo finalError = errorResponse;
            boolean finalNeedClearPrefs = needClearPrefs;
            DialogHelper.showDialogWithOptions(activity, null, activity.getString(finalResId), activity.getString(StringResourceIds.branotia_proceed),
                    activity.getString(StringResourceIds.branotia_cancel), new ResultListener() {
                        @Override
                        public void onResult(int i, Object o) {
                            if (i == 1) {
                                reportRegistrationEvent(screenName, event);
                                if(finalNeedClearPrefs){
                                    DrabedorHelper.clearSessionPrefs(securePrefs); //clear previous set data
                                }

                                DrabedorHelper.dispatchRequest(config.getResultCallback(), finalError, config.isMessageMode(), config.getMessageCode());
                                CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                                        "CANCELLED", "SDK", 5500,
                                        activity.getString(StringResourceIds.branotia_screen_close));
                            }
                        }
                    }, true, false,null);
        }
    }


    /**
     * Checks the bank phone hash, resolves the net banking account details
     * and opens the first screen of the flow.
     */
    public final void verifyBankPhone(FragmentActivity activity) {
        Fragment initialFragment;
        try {
            // A hash is computed only when the config carries an expected one. The customer phone
            // is hashed with the merchant name as salt using the configured algorithm, and the two
            // values are compared after trimming and ignoring case. A mismatch ends the flow with
            // code 5001.
            String bankPhoneHash = null;
            if (DrabedorHelper.isNotEmpty(config.getBankPhoneHash())) {
                bankPhoneHash = DrabedorHelper.hashWithSalt(config.getCustomerPhone(), config.getMerchantName(), config.getBankPhoneHashAlg());
            }
            DrabedorHelper.logByLevel(Log.DEBUG, TAG, "BankPhoneHash computed: " + bankPhoneHash);
            DrabedorHelper.logByLevel(Log.DEBUG, TAG, "BankPhoneNumSalt from config: " + config.getMerchantName());
            DrabedorHelper.logByLevel(Log.DEBUG, TAG, "BankPhoneNumHashAlg from config: " + config.getBankPhoneHashAlg());
            DrabedorHelper.logByLevel(Log.DEBUG, TAG, "BankPhoneNumHash from config: " + config.getBankPhoneHash());
            if (bankPhoneHash != null) {
                boolean phoneMismatch = !config.getBankPhoneHash().trim().equalsIgnoreCase(bankPhoneHash.trim());
                // The metric name follows the payment mode: credit, debit, or net banking for any
                // other mode.
                String logValue = PaymentMode.CREDIT == config.getPaymentMode() ? "CC_PHONE_COMPARISON_OPERATION" : (PaymentMode.DEBIT == config.getPaymentMode() ? "DC_PHONE_COMPARISON_OPERATION" : "NB_PHONE_COMPARISON_OPERATION");
                MetricReporter.getInstance().reportPayment(activityRef.get(), securePrefs, config, globalSessionId, sessionId, logValue, !phoneMismatch ? "PHONE_COMPARISON_SUCCESS" : "PHONE_COMPARISON_FAILED");
                if (phoneMismatch) {
                    SessionInfo errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.PHONE_HASH_MISMATCH, activity.getString(StringResourceIds.branotia_phone_hash_mismatch));
                    DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
                    CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId, "DISABLED",
                            "SDK", 5001, errorResponse.getMessage());
                    return;
                }
            }

            // The stored verified flag picks the first screen. A verified user goes to
            // AuthPayFragment. An unverified user goes to OTP, except in the net-banking login
            // flow, which finishes with OTP_SCREEN_CLOSE.
            boolean isVerified = securePrefs.getBoolean("branotia_isVerified", false);
            if (isNetBanking) {
                boolean openBankApp = false;
                // The bank-app path needs all of these: the user is not verified, the landing
                // screen has never been dismissed (closeNetBankingLanding sets the pref to 1), the
                // flow is a login, biometrics are enabled, the bank code is one specific bank, and
                // AppLauncher finds that bank's app.
                if (!isVerified && securePrefs.getInt("branotia_pref_landing_screen_state", 0) == 0) {
                    if (isNetBankingFtu) {
                        if (config.isBiometric()) {
                            if (BankCode.ICICI_BANK == config.getBankCode()) {
                                openBankApp = AppLauncher.isBankAppAvailable(activity, "com.csam.icici.bank.imobile", "com.csam.icici.bank.imobile.Drabedor");
                            }
                        }
                    }
                }

                if (openBankApp) {
                    fragmentLoadState = 1;
                    initialFragment = BankAppCheckoutFragment.newInstance(config, sessionId);
                    switchFragment(activity, initialFragment, "checkout");
                    return;
                } else {
                    // The stored details are a JSON map from bank code to a list of account
                    // entries.
                    String netBankingDetails = securePrefs.getString("branotia_netbanking_details", "");
                    Map<BankCode, List<NetBankingEntry>> banks = null;

                    if (DrabedorHelper.isNotEmpty(netBankingDetails)) {
                        banks = JsonMapper.parseMap(netBankingDetails);

                        // A config that carries both an account id and a phone hash is added to
                        // the store instead of being looked up.
                        if (DrabedorHelper.isNotEmpty(config.getNetBankingAccountId()) && DrabedorHelper.isNotEmpty(config.getBankPhoneHash())) {
                            DrabedorHelper.addNetBankingAccount(config, securePrefs);
                        } else {
                            // Otherwise the first entry for the config's bank with a non-null bank
                            // code is copied into the config. An entry without an id gets a
                            // lowercase random UUID, and the whole map is written back.
                            boolean isExist = false;
                            if (banks.containsKey(config.getBankCode())) {
                                List<NetBankingEntry> bankList = banks.get(config.getBankCode());
                                if (bankList != null) {
                                    for (int i = 0; i < bankList.size(); i++) {
                                        NetBankingEntry bankDetails = bankList.get(i);
                                        if (bankDetails.getBankCode() != null) {
                                            config.setAccountAlias(bankDetails.getAccountAlias());
                                            config.setReference(bankDetails.getReference());
                                            config.setBankCode(bankDetails.getBankCode());
                                            config.setNetBankingAccountId(bankDetails.getValue());
                                            config.setAccountEncrypted(bankDetails.isEncrypted());

                                            if (bankDetails.getId() != null && bankDetails.getId().length() > 0) {
                                                config.setAccountRef(bankDetails.getId());
                                            } else {
                                                bankDetails.setId(UUID.randomUUID().toString().toLowerCase());
                                                config.setAccountRef(bankDetails.getId());
                                                securePrefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(banks));
                                            }
                                            isExist = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // With no stored account for this bank, the flow answers
                            // BANK_ACCOUNTID_NOT_FOUND and finishes.
                            if (!isExist) {
                                handleMissingBankAccount(activity);
                                return;
                            }
                        }
                    } else if (DrabedorHelper.isBlank(config.getNetBankingAccountId())) {
                        handleMissingBankAccount(activity);
                        return;
                    } else {
                        DrabedorHelper.addNetBankingAccount(config, securePrefs);
                    }
                }
            }

            if (isVerified) {
                // The merchant name is replaced only after the phone hash above has used the
                // config's original value as its salt.
                config.setMerchantName(securePrefs.getString("branotia_merchant_name", ""));
                initialFragment = AuthPayFragment.newInstance(activity, securePrefs, config, sessionId);
                fragmentLoadState = 1;
                switchFragment(activity, initialFragment, "authpay");
            } else {
                if (isNetBankingFtu) {
                    SessionInfo errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.OTP_SCREEN_CLOSE, activity.getString(StringResourceIds.branotia_otp_screen_close));
                    DrabedorHelper.finishWithRequest(activity, securePrefs, globalSessionId, config, errorResponse);
                } else {
                    initialFragment = OtpFragment.newInstance(config, sessionId);
                    fragmentLoadState = 1;
                    switchFragment(activity, initialFragment, "verifyotp");
                }
            }
        } catch (CryptoException e) {
            showTryAgainDialog();
        }
    }

    /**
     * The response is dispatched only when a result callback is configured. The activity finishes
     * in either case, without going through CallbackManager.
     */
    public final void handleMissingBankAccount(FragmentActivity activity) {
        if (DrabedorHelper.isNotEmpty(config.getResultCallback())) {
            SessionInfo authResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.BANK_ACCOUNTID_NOT_FOUND, activity.getString(StringResourceIds.branotia_bank_account_id_not_found));
            DrabedorHelper.dispatchRequest(config.getResultCallback(), authResponse, config.isMessageMode(), config.getMessageCode());
        }
        activity.finish();
    }

    /**
     * Holds the same monitor as updateProgress. A verified status goes straight to copying the
     * results into config. Otherwise "in_progress" shows progress and waits; a null or "failed"
     * state blocks the SDK; "synced" runs the bank and page checks; any other non-null state
     * proceeds without checks.
     */
    public final void handleInitResult(FragmentActivity activity, SessionState initStatus) {
        synchronized (SdkFlowHelper.this) {
            if (initStatus == null || activity == null || activity.isFinishing()) {
                return;
            }

            if (!initStatus.isVerified()) {
                boolean closeSdk = true;
                // showProgress is true here, so showProgress(!showProgress) below hides the
                // progress.
                boolean showProgress = true;

                try {
                    initInProgress = false;
                    String initState = initStatus.getInitState();

                    if ("in_progress".equalsIgnoreCase(initState)) {
                        initInProgress = true;
                        showProgress(showProgress);
                        return;
                    }

                    // Progress is hidden for every state other than in-progress.
                    showProgress(!showProgress);

                    if (initState != null && !"failed".equalsIgnoreCase(initState)) {
                        if ("synced".equalsIgnoreCase(initState)) {
                            int code = config.getBankCode().getBankCode();
                            int type = config.getPaymentMode().getType();
                            boolean blocked = false;
                            try {
                                JSONObject obj = initStatus.getPayload();
                                int bankCode = config.getBankCode().getBankCode();

                                BankDetails bankDetails = null;
                                // The payload is keyed by bank code, then by payment type, both as
                                // strings. For example, with bank 12 and type 2 the code reads
                                // payload["12"]["bank_name"] and then the two version numbers
                                // under payload["12"]["2"].
                                if (obj != null && !obj.isNull(String.valueOf(bankCode))) {
                                    JSONObject dataObj = obj.optJSONObject(String.valueOf(bankCode));
                                    if (dataObj != null && dataObj != JSONObject.NULL && !dataObj.isNull(String.valueOf(config.getPaymentMode().getType()))) {
                                        bankDetails = new BankDetails();
                                        bankDetails.setBankName(DrabedorHelper.optJsonString(dataObj, "bank_name", null));
                                        bankDetails.setBankCode(bankCode);
                                        JSONObject bankData = dataObj.optJSONObject(String.valueOf(config.getPaymentMode().getType()));
                                        if (!JSONObject.NULL.equals(bankData) && bankData != null) {
                                            bankDetails.setConsentStringVersion(bankData.optInt("consent_string_version"));
                                            bankDetails.setAuthApiVersion(bankData.optInt("auth_api_version"));
                                        }
                                        initStatus.setState(bankDetails);
                                    }
                                }

                                // No entry for this bank and type means the SDK is not supported
                                // here, and the flow ends with code 5002.
                                if (bankDetails == null) {
                                    initManager.clearRequestData(globalSessionId);
                                    MetricReporter.getInstance().reportPayment(activityRef.get(), securePrefs, config, globalSessionId, sessionId, "DRABEDOR_INIT", "SDK_NOT_SUPPORTED_EVENT");
                                    SessionInfo errorResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.SDK_INIT_BLOCKED, activity.getString(StringResourceIds.branotia_init_blocked));
                                    DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
                                    CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId, "DISABLED",
                                            "SERVER", 5002, activity.getString(StringResourceIds.branotia_blocked));
                                    return;
                                }

                                String netBankingDetails = securePrefs.getString("branotia_netbanking_details", "");
                                Map<BankCode, List<NetBankingEntry>> banks = null;

                                if (DrabedorHelper.isNotEmpty(netBankingDetails)) {
                                    banks = JsonMapper.parseMap(netBankingDetails);
                                }

                                // Banks in the status's selected ids are removed from the stored
                                // net-banking details, and the store is rewritten only if
                                // something was removed. The final clear empties only the local
                                // copy.
                                Set<Integer> bankCodes = initStatus.getSelectedIds();
                                boolean modifiedBanks = false;
                                if (bankCodes != null && banks != null) {
                                    Iterator<Integer> iterator = bankCodes.iterator();
                                    while (iterator.hasNext()) {
                                        BankCode value = BankCode.fromBankCode(iterator.next());
                                        if (value != null & banks.containsKey(value)) {
                                            banks.remove(value);
                                            modifiedBanks = true;
                                        }
                                    }
                                    if (modifiedBanks) {
                                        securePrefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(banks));
                                    }
                                    banks.clear();
                                }

                                // a bank and payment type listed in the page map is allowed; otherwise the alternate map decides whether it is disabled
                                boolean listed = false;
                                Map<Integer, ArrayList<Integer>> pageMap = initStatus.getPageMap();
                                if (pageMap != null && pageMap.size() > 0) {
                                    // The -1 key applies to every bank. For example, with type 2,
                                    // pageMap {-1:[1], 12:[2]} and bank 12, the -1 list misses and
                                    // the bank 12 list hits, so the alternate map is never
                                    // checked. If nothing is listed and altPageMap is {-1:[2]},
                                    // the bank is blocked.
                                    ArrayList<Integer> bankArray = pageMap.get(-1);
                                    if (bankArray != null) {
                                        listed = bankArray.contains(type);
                                    }

                                    if (!listed) {
                                        bankArray = pageMap.get(code);
                                        if (bankArray != null) {
                                            listed = bankArray.contains(type);
                                        }
                                    }
                                }

                                if (!listed) {
                                    Map<Integer, ArrayList<Integer>> altPageMap = initStatus.getAltPageMap();
                                    if (altPageMap != null && altPageMap.size() > 0) {
                                        ArrayList<Integer> bankArray = altPageMap.get(-1);
                                        if (bankArray != null) {
                                            blocked = bankArray.contains(type);
                                        }
                                        if (!blocked) {
                                            bankArray = altPageMap.get(code);
                                            if (bankArray != null) {
                                                blocked = bankArray.contains(type);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                DrabedorHelper.logByLevel(Log.ERROR, TAG, "Error in checking bank accessing: " + ex.getMessage());
                                blocked = false;
                            } finally {
                                initManager.removePendingRequest(globalSessionId);
                            }

                            // Marking the status verified makes a later delivery of the same
                            // status skip all of these checks.
                            initStatus.setVerified(true);
                            // A blocked bank and type ends the flow with MERCHANT_DISABLED and
                            // code 5003.
                            if (blocked) {
                                initManager.clearRequestData(globalSessionId);
                                MetricReporter.getInstance().reportPayment(activityRef.get(), securePrefs, config, globalSessionId, sessionId, "DRABEDOR_INIT", "DISABLED_EVENT");
                                SessionInfo errorResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.MERCHANT_DISABLED, activity.getString(StringResourceIds.branotia_merchant_disabled));
                                DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
                                CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId,
                                        "DISABLED", "SERVER",
                                        5003, activity.getString(StringResourceIds.branotia_blocked));
                                return;
                            }
                        }

                        // Reached after a synced status that is not blocked, or after any other
                        // state that is neither null nor "failed".
                        closeSdk = false;
                    }
                } catch (Exception e) {
                    DrabedorHelper.logByLevel(Log.ERROR, TAG, "Error in getting init request state");
                }


                // A failed or missing init state ends in handleInitBlocked, with code 5004.
                if (closeSdk) {
                    initStatus.setVerified(true);
                    initManager.clearRequestData(globalSessionId);
                    handleInitBlocked();
                    return;
                }
            }

            // The status token becomes the merchant app id and its message becomes the merchant id
            // before the first screen is chosen.
            config.setBankDetails(initStatus.getState());
            config.setMerchantAppId(initStatus.getToken());
            config.setMerchantId(initStatus.getMessage());
            if (fragmentLoadState == 0) {
                verifyBankPhone(activity);
            }
        }
    }

    /**
     * When the dialog reports 1, UNKNOWN_ERROR is dispatched and the activity finishes with code
     * 6501. The flag passed to finishWithEvent is true unless this is the net-banking login flow.
     */
    public final void showTryAgainDialog() {
        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        DialogHelper.showMessageDialogCancelable(activity, activity.getString(StringResourceIds.branotia_alert_title),
                activity.getString(StringResourceIds.branotia_try_again), new ResultListener() {
                    @Override
                    public void onResult(int r, Object o) {
                        if (r == 1) {
                            SessionInfo errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.UNKNOWN_ERROR, activityRef.get().getString(StringResourceIds.branotia_internal_server_error));
                            DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
                            DrabedorHelper.finishWithEvent(activityRef.get(), globalSessionId,
                                    !isNetBanking || !isNetBankingFtu, "FAILED",
                                    "SDK", 6501, activityRef.get().getString(StringResourceIds.branotia_payment_failed));
                        }
                    }
                }, true, null);

    }

    /**
     * Setting the landing pref to 1 keeps verifyBankPhone from offering the bank-app path again.
     * The activity finishes directly, without a CallbackManager event.
     */
    public final void closeNetBankingLanding() {
        SessionInfo errorResponse = DrabedorHelper.createAuthResponse(isNetBanking, isNetBankingFtu, ErrorCode.NB_LANDING_SCREEN_CLOSE, activityRef.get().getString(StringResourceIds.branotia_close_net_bank_land_screen));
        securePrefs.putInt2("branotia_pref_landing_screen_state", 1);
        DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
        if (activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    /**
     * Reads the "data" extra as JSON; checkoutData from event 1255 must be present. Code 200 or 0
     * counts as success, and a missing code stays -1, which counts as failure. The "Other" field
     * is encrypted with the checkout key before it goes into the reported metrics.
     */
    public final void handleBankAppResult() {
        FragmentActivity activity = activityRef.get();
        if (bankAppResult == null || activity == null) {
            return;
        }

        String consent = bankAppResult.getStringExtra("data");
        if (DrabedorHelper.isNotEmpty(consent) && checkoutData != null) {
            try {
                JSONObject obj = new JSONObject(consent);
                int resultCode = -1;
                try {
                    resultCode = obj.getInt("code");
                } catch (NumberFormatException | JSONException e) {
                    DrabedorHelper.logException(TAG, e);
                }
                String message = DrabedorHelper.optJsonString(obj, "message", null);
                String redirectUrl = DrabedorHelper.optJsonString(obj, "redirectUrl", null);
                String vector = DrabedorHelper.optJsonString(obj, "Other", null);
                boolean success = resultCode == 200 || resultCode == 0;
                String analyticsValue = success ? "BANK_APP_CHECKOUT_SUCCESS" : "BANK_APP_CHECKOUT_FAILED";
                if (DrabedorHelper.isNotEmpty(vector)) {
                    try {
                        vector = DrabedorHelper.encryptWithKey(vector, checkoutData.getEncKey());
                    } catch (CryptoException e) {
                        DrabedorHelper.logException(TAG, e);
                    }
                } else {
                    vector = "";
                }

                JSONObject metricsObj = new JSONObject();
                metricsObj.put("code", resultCode);
                metricsObj.put("message", message);
                metricsObj.put("redirectUrl", redirectUrl);
                metricsObj.put("Other", vector);
                reportIntentEvent("NB_LANDING_SCREEN", analyticsValue, config.getCheckoutId(), metricsObj.toString());

                if (success) {
                    if (!DrabedorHelper.isBlank(redirectUrl)) {
                        MessageSender.getInstance().sendRedirectUrl(redirectUrl);
                    }
                    CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId, "SUCCESS", null, 0, null);
                } else {
                    // Code 508 finishes quietly, with no dialog and no response.
                    if (resultCode == 508) {
                        activity.finish();
                    } else {
                        // Any other failure shows an error dialog; confirming it closes the
                        // landing screen.
                        DialogHelper.showMessageDialogCancelable(activity, activity.getString(StringResourceIds.branotia_alert_title),
                                activity.getString(StringResourceIds.branotia_ultra_checkout_error, activity.getString(StringResourceIds.branotia_icici_imobile)), new ResultListener() {
                                    @Override
                                    public void onResult(int r, Object o) {
                                        if (r == 1) {
                                            closeNetBankingLanding();
                                        }
                                    }
                                }, true, null);
                    }
                }
            } catch (JSONException e) {
                DrabedorHelper.logException(TAG, e);
            }
        }
        // Both values are cleared on every path so that a later resume cannot replay the same
        // result.
        bankAppResult = null;
        checkoutData = null;
    }

    /**
     * With a config, a disabled response goes to the result callback and the primary callback.
     * Without one, only the secondary callback is told. Both paths use code 5005.
     */
    public final void handleInternalError() {
        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (config != null) {
            SessionInfo errorResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.UNKNOWN_ERROR, activity.getString(StringResourceIds.branotia_internal_server_error));
            DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
            CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId, "DISABLED", "SDK", 5005, activity.getString(StringResourceIds.branotia_blocked));
        } else {
            CallbackManager.getInstance().sendToSecondaryAndFinish(activity, globalSessionId, "DISABLED", "SDK", 5005, activity.getString(StringResourceIds.branotia_blocked));
        }
    }

    /**
     * Without a config there is nothing to report, so the activity just finishes.
     */
    public final void handleInitBlocked() {
        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (config != null) {
            MetricReporter.getInstance().reportPayment(activity, securePrefs, config, globalSessionId, sessionId, "DRABEDOR_INIT", "DRABEDOR_INIT_API_FAILED_EVENT");
            SessionInfo errorResponse = DrabedorHelper.createDisabledResponse(isNetBanking, isNetBankingFtu, ErrorCode.SDK_INIT_BLOCKED, activity.getString(StringResourceIds.branotia_init_blocked));
            DrabedorHelper.dispatchRequest(config.getResultCallback(), errorResponse, config.isMessageMode(), config.getMessageCode());
            CallbackManager.getInstance().sendToPrimaryAndFinish(activity, globalSessionId, "DISABLED", "SDK", 5004, activity.getString(StringResourceIds.branotia_blocked));
        } else {
            activity.finish();
        }
    }

    /**
     * Sends event code 1253 to whichever of the two listeners is set.
     */
    public final void notifyListeners(Object event) {
        if (screenListener != null) {
            screenListener.onResult(1253, event);
        }
        if (dialogListener != null) {
            dialogListener.dispatchEvent(1253, event);
        }
    }

    /**
     * A register request is ignored while already registered; an unregister always runs. The
     * global session id is the init listener's key, so it must be the same when the listener is
     * added and when it is removed.
     */
    public final void updateCallbacks(boolean register) {
        if (register && callbacksRegistered) {
            return;
        }
        if (imageSyncManager != null) {
            if (register) {
                imageSyncManager.register(imageSyncCallback);
            } else {
                imageSyncManager.unregister(imageSyncCallback);
            }
        }
        if (initManager != null) {
            if (register) {
                initManager.addListener(globalSessionId, initCallback);
            } else {
                initManager.removeListener(globalSessionId, initCallback);
            }
        }
        callbacksRegistered = register;
    }

    /**
     * Needs both a non-blank action and a non-blank merchant customer id. CHANGE_PAYPIN opens the
     * change-PIN screen and the two biometrics actions open the fingerprint toggle. Any other
     * known action, an unknown action or missing extras return false without opening anything.
     */
    public final boolean openFragmentFromIntent(FragmentActivity activity, Intent intent) {
        String action = null;
        String merchantCustomerId;
        if (intent != null) {
            action = intent.getStringExtra("action");
            merchantCustomerId = intent.getStringExtra("merchant_customer_id");
        } else {
            merchantCustomerId = null;
        }
        boolean opened = false;
        if (!DrabedorHelper.isBlank(action) && !DrabedorHelper.isBlank(merchantCustomerId)) {
            SdkAction sdkAction = SdkAction.fromString(action);
            boolean knownAction = sdkAction != null;
            if (knownAction) {
                if (Objects.equals(SdkAction.CHANGE_PAYPIN, sdkAction)) {
                    switchFragment(activity, ChangePinFragment.newInstance(sessionId), "changepin");
                } else {
                    if (!Objects.equals(SdkAction.ENABLE_BIOMETRICS, sdkAction)
                            && !Objects.equals(SdkAction.DISABLE_BIOMETRICS, sdkAction)) {
                        return opened;
                    }
                    switchFragment(activity, FingerprintToggleFragment.newInstance(sessionId), "enablefp");
                }
            }
            opened = knownAction;
        }
        return opened;
    }

    /**
     * Uses the top back-stack entry's name as a fragment tag, which works because switchFragment
     * uses the same value for both. Returns null for an empty stack or an unrecognised fragment
     * such as the placeholder.
     */
    public final String resolveScreenName(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            count--;
            Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(count).getName());
            if (fragment instanceof OtpFragment) {
                return "OTP_SCREEN";
            }
            if (fragment instanceof CreatePinFragment) {
                return "PIN_SETUP_SCREEN";
            }
            if (fragment instanceof AuthPayFragment) {
                return "AUTH_SCREEN";
            }
            if (fragment instanceof ChangePinFragment) {
                return "CHANGE_PIN_SCREEN";
            }
            if (fragment instanceof FingerprintToggleFragment) {
                return "FINGERPRINT_TOGGLE_SCREEN";
            }
            if (fragment instanceof BankAppCheckoutFragment) {
                return "NB_LANDING_SCREEN";
            }
        }
        return null;
    }

    @Override
    public final Object onEvent(int eventCode, Object eventData) {
        if (eventCode == 1251) {
            this.screenListener = (ScreenEventListener) eventData;
        } else if (eventCode == 1254) {
            this.dialogListener = (DialogEventListener) eventData;
        } else if (eventData != null) {
            if (eventCode == 1250) {
                if (eventData instanceof ImageRequest) {
                    this.imageLoader.load((ImageRequest) eventData);
                }
            } else if (eventCode == 1262) {
                String[] progressDetails = (String[]) eventData;
                // The array is [show flag, text]. Any first value other than "true", ignoring
                // case, hides the progress.
                this.updateProgress(Boolean.parseBoolean(progressDetails[0]), progressDetails[1]);
            } else if (eventCode == 1255) {
                if (eventData instanceof CheckoutData) {
                    this.reportIntentEvent("NB_LANDING_SCREEN", "BANK_APP_CHECKOUT", this.config.getCheckoutId(), "");
                    CheckoutData data = (CheckoutData) eventData;
                    String checkoutId = this.config.getCheckoutId();
                    String checkoutVector = "";

                    try {
                        // If decryption fails the vector stays empty, so the parameter becomes,
                        // for example, "abc|7|" for checkout id abc and aggregator 7.
                        checkoutVector = DrabedorHelper.decryptToBase64(checkoutId, data.getEncKey());
                    } catch (CryptoException e) {
                        DrabedorHelper.logException(TAG, e);
                    }

                    String param = checkoutId + "|" + data.getAggregatorId() + "|" + checkoutVector;
                    AppLauncher.launchBankApp(this.activityRef.get(), param, BANK_APP_REQUEST_CODE);
                    // Kept for handleBankAppResult, which needs its key once the bank app returns.
                    this.checkoutData = data;
                }
            } else if (eventCode == 1256) {
                this.reportIntentEvent("NB_LANDING_SCREEN", eventData.toString(), this.config.getCheckoutId(), "");
                this.closeNetBankingLanding();
            } else if (eventCode == 1258) {
                String[] screenDetails = (String[]) eventData;
                // Ignored unless the array holds exactly a screen name and an event.
                if (screenDetails.length == 2) {
                    this.closeScreen(screenDetails[0], screenDetails[1]);
                }
            } else if (eventCode == 1259) {
                this.sessionId = eventData.toString();
                // Written back into the launch intent, which onCreate reads when there is no saved
                // Bundle.
                this.activityRef.get().getIntent().putExtra("session_id", this.sessionId);
            }
        } else {
            if (eventCode == 1252) {
                return this.imageLoader;
            }
            if (eventCode == 1257) {
                return this.globalSessionId;
            }
            if (eventCode == 1261) {
                this.handleInternalError();
            }
        }
        return null;
    }
}
