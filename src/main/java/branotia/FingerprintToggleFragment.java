/*
 * A PIN-gated screen that turns fingerprint use on or off, flipping the stored
 * branotia_use_fingerprint preference. Save checks that four PIN digits were entered and starts
 * loader 6. The loader factory sends the PIN to the verify endpoint, and onLoadFinished handles
 * the result. After a successful check, disabling writes false and reports success at once, while
 * enabling opens a fingerprint dialog whose onAuthenticated callback writes true. An error action
 * of 100 starts loader 7, the forgot-PIN request, and both loaders report through the same
 * callbacks.
 */
package branotia;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.Signature;
import java.util.Arrays;

public class FingerprintToggleFragment extends PinBaseFragment implements
        FingerprintDialogFragment.DialogResultListener, View.OnKeyListener {
    public static final String TAG = FingerprintToggleFragment.class.getSimpleName() + "-Drabedor";

    /**
     * Null until a view is created and again after onDestroyView, which is why the lifecycle
     * methods check pinFields before using it.
     */
    public EditText[] pinFields;
    public TextWatcher[] pinWatchers;

    /**
     * The four typed digits, filled by pinKeyCallback. They are zeroed after an incomplete entry
     * and after each verify result.
     */
    public final char[] pinChars = new char[4];

    // true when the screen enables fingerprint, false when it disables it
    public boolean fingerprintEnabled = false;

    /**
     * The availability message dialog shown from onResume, tracked so dismissDialog can close it.
     */
    public AlertDialog fingerprintDialog = null;

    /**
     * The session id travels in the fragment arguments under "session_id".
     */
    public static FingerprintToggleFragment newInstance(String sessionId) {
        FingerprintToggleFragment fragment = new FingerprintToggleFragment();

        Bundle args = new Bundle();
        args.putString("session_id", sessionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without prefs or a transaction id, a failure with code 6502 is sent and the activity is
        // finished. Returning null leaves pinFields null.
        if ((prefs == null) || DrabedorHelper.isBlank(transactionId)) {
            // no stored preferences or token
            CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), sessionId, "FAILED",
                    "SDK", 6502, getString(StringResourceIds.branotia_operation_failed));
            return null;
        }

        boolean useFingerprint = prefs.getBoolean("branotia_use_fingerprint", false);
        // Only enabling is blocked by the migration flag. A user whose fingerprint is already on
        // still reaches the screen and can turn it off.
        if ((!useFingerprint) && (prefs.getBoolean("branotia_migration_for_rbi",
                false))) {
            // If onboarding happened under RBI migration then don't allow fingerprint to be enabled, show the message to user.
            CallbackManager.getInstance().sendStatusToSecondary(sessionId, "DISABLED",
                    "SDK", 5499, getString(StringResourceIds.branotia_enable_operation_deferred));
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_enable_operation_deferred), resultListener, true, 2);
            return null;
        } else {
            View rootView = inflater.inflate(LayoutIds.mk_fragment_enable_disable_fingerprint, container, false);

            bindButtons(rootView, "", "FINGERPRINT_TOGGLE_SCREEN");

            // references to pin fields
            Pair<EditText[], TextWatcher[]> pinData = PinInputHelper.setupPinFields(rootView, pinKeyCallback);
            pinFields = pinData.first;
            pinWatchers = pinData.second;

            // toggle
            fingerprintEnabled = (!useFingerprint);

            // A trailing space is added to a non-empty display name before it fills the
            // incomplete-PIN message.
            if (DrabedorHelper.isNotEmpty(displayName)) {
                displayName = displayName + " ";
            }

            Button btnSave = rootView.findViewById(ViewIds.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // validate entered Pin or force user to enter Pin for 4 digits.
                    if (!DrabedorHelper.isPinFilled(pinChars)) {
                        // invalid Pin inputted
                        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                getString(StringResourceIds.branotia_msg_toast, displayName), null, true, null);

                        // erase previously typed digits
                        Arrays.fill(pinChars, '\0');
                        PinInputHelper.clearPinFrom(pinFields, 0);

                        pinFields[0].requestFocus();
                    } else {
                        // valid Pin inputted, do Pin check
                        showProgress(getString(StringResourceIds.branotia_progress_message_1));
                        // forceLoad makes the loader run immediately. onLoadFinished destroys it
                        // afterwards, so each press runs a new request.
                        loaderManager.initLoader(6, null, verifyLoaderCallbacks).forceLoad();
                    }
                }
            });

            // toggle text
            TextView txtView = rootView.findViewById(ViewIds.lblFingerVerification);
            // Labels, toolbar title and button text follow the stored state: with fingerprint on,
            // the screen offers disable.
            if (useFingerprint) {
                txtView.setText(getString(StringResourceIds.branotia_to_disable));
                setToolbarTitle(rootView, getString(StringResourceIds.branotia_title_disable));
                btnSave.setText(getString(StringResourceIds.branotia_title_disable));
            } else {
                txtView.setText(getString(StringResourceIds.branotia_to_enable));
                setToolbarTitle(rootView, getString(StringResourceIds.branotia_title_enable));
                btnSave.setText(getString(StringResourceIds.branotia_title_enable));
            }

            DrabedorHelper.toggleKeyboard(getActivity());
            return rootView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        pinWatchers = null;
        pinFields = null;
    }

    // callback for key press on pin text fields
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a delete key press goes to the helper, which moves between fields. Returning false
        // for other keys leaves default handling in place.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL)) {
            return PinInputHelper.handlePinKey(pinFields, v);
        }

        return false;
    }

    public final PinInputCallback pinKeyCallback = new PinInputCallback() {
        @Override
        public void onPinChanged(int index, char c, boolean lastField) {
            // update current pin entered by user
            pinChars[index - 1] = c;

            // A non-empty character in the last field hides the keyboard, anchored on the fourth
            // field.
            if ((c != '\0') && lastField) {
                // hide keyboard on last pin character
                DrabedorHelper.hideKeyboard(getActivity(), pinFields[3]);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Listeners are removed and any dialog is closed while paused. They are added back in
        // onResume.
        if (pinFields != null) {
            DrabedorHelper.hideKeyboard(getActivity(), pinFields[3]);
            PinInputHelper.setPinListeners(false, pinWatchers, pinFields, null);
            dismissDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pinFields != null) {
            PinInputHelper.setPinListeners(true, pinWatchers, pinFields, this);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                DrabedorHelper.hideKeyboard(activity, pinFields[3]);

                // If fingerprint is not available, then show the appropriate message to the user.
                String fpAvailability = FingerprintKeyStore.checkFingerprintAvailability(activity);
                if (DrabedorHelper.isNotEmpty(fpAvailability)) {
                    dismissDialog();
                    fingerprintDialog = DialogHelper.showMessageDialogCancelable(activity, getString(StringResourceIds.branotia_alert_title),
                            fpAvailability, resultListener, true, 2);
                }
            }
        }
    }

    /**
     * Wraps a Signature for the biometric key alias in a CryptoObject so the dialog's fingerprint
     * check authorises that object. Results come back through onAuthenticated and onDismissed. Any
     * exception shows the try-again dialog with code 1.
     */
    public final void showFingerprintDialog() {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Signature sig = FingerprintKeyStore.createBiometricSignature("mk_biometric_key", null);

                // set up the crypto object for later. the object will be authenticated by use
                // of the fingerprint.
                FingerprintDialogFragment fpVerificationFragment = new FingerprintDialogFragment();
                fpVerificationFragment.setCryptoObject(new FingerprintManager.CryptoObject(sig));
                fpVerificationFragment.setTitle(getString(StringResourceIds.branotia_confirm));
                fpVerificationFragment.setStatusText(getString(StringResourceIds.branotia_use_sensor));
                fpVerificationFragment.setListener(this);
                // show the fragment
                fpVerificationFragment.show(activity.getSupportFragmentManager(), "enable_disable_fp_verification_fragment");
            }
        } catch (Exception e) {
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
        }
    }

    /**
     * The reference is cleared even when the dialog is no longer showing.
     */
    public final void dismissDialog() {
        if (fingerprintDialog != null) {
            // first, dismiss existing dialog if any
            if (fingerprintDialog.isShowing()) {
                fingerprintDialog.dismiss();
            }
            fingerprintDialog = null;
        }
    }

    @Override
    public void onAuthenticated(boolean success, FingerprintManager.CryptoObject cryptoObject) {
        // Only the preference write depends on success with a non-null crypto object. The success
        // status and the enable confirmation follow in every case.
        if (success && (cryptoObject != null)) {
            prefs.putBoolean2("branotia_use_fingerprint", true);
        }

        CallbackManager.getInstance().sendStatusToSecondary(sessionId, "SUCCESS",
                null, 0, null);

        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_success),
                getString(StringResourceIds.branotia_confirm_enable), resultListener, true, 2);
    }

    public final LoaderCallbacks<ValueHolder> verifyLoaderCallbacks = new LoaderCallbacks<ValueHolder>() {
        @Override
        public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
            return new PinLoader<>(getActivity(), id, args, pinLoaderFactory);
        }

        @Override
        public void onLoadFinished(Loader<ValueHolder> loader, ValueHolder data) {
            // hide progress bar
            hideProgress();

            FragmentActivity activity = getActivity();
            if (null == activity) {
                return;
            }

            final int loaderId = loader.getId();
            // Destroying the loader matters because initLoader with a live id would hand back the
            // old loader and its cached result instead of running a new request.
            loaderManager.destroyLoader(loaderId);

            // A null result keeps both codes at -1.
            int statusCode = -1;
            int errorCode = -1;
            if (data != null) {
                statusCode = data.getKind();

                ErrorInfo error = data.getError();
                if (error != null) {
                    errorCode = error.getErrorCode();
                }
            }

            // Statuses -1, 5, 4, 2 and 3 all show try-again with code 1 and skip the per-loader
            // handling, so the PIN fields are left as typed.
            if ((statusCode == -1) || (statusCode == 5) ||
                    (statusCode == 4) || (statusCode == 2) ||
                    (statusCode == 3)) {
                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
            } else {
                switch (loaderId) {
                    case 6: {
                        // got the result of Pin verification
                        Log.i(TAG, "in onLoadFinished() VERIFY_PIN STATUS: " + statusCode);

                        // A finished verify always wipes the digits and resets the fields,
                        // whatever the status.
                        Arrays.fill(pinChars, '\0');
                        PinInputHelper.clearPinFrom(pinFields, 0);

                        DrabedorHelper.hideKeyboard(activity, pinFields[3]);

                        pinFields[0].requestFocus();

                        if (statusCode == 0) {
                            // Disabling finishes here: the preference is written, success is
                            // reported and the confirmation is shown, with no fingerprint check.
                            if (!fingerprintEnabled) {
                                // Disable fingerprint
                                prefs.putBoolean2("branotia_use_fingerprint", false);

                                // Send parameters to the secondary
                                CallbackManager.getInstance().sendStatusToSecondary(sessionId, "SUCCESS",
                                        null, 0, null);

                                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_success),
                                        getString(StringResourceIds.branotia_confirm_disable), resultListener, true, 2);
                            }

                            if (DrabedorHelper.isAtLeastMarshmallow() && fingerprintEnabled) {
                                // show fingerprint dialog
                                Handler handler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == 1) {
                                            showFingerprintDialog();
                                        }

                                        return true;
                                    }
                                });

                                handler.sendEmptyMessage(1);
                            }
                        } else if (errorCode == 2521 || errorCode == 2519) {
                            // wrong Pin entered
                            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                    attemptsLeftText(data.getError().getSubErrorCode()), null, true, null);
                        } else if (statusCode == 1) {
                            // Status 1 with any other error code goes to the shared server error
                            // dialog.
                            showServerErrorDialog(errorCode, false);
                        }
                    }
                    break;

                    case 7: {
                        // The forgot-PIN result is handled entirely by the base class.
                        onForgotPinStatus(statusCode, errorCode, TAG);
                    }
                    break;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ValueHolder> loader) {

        }
    };

    public final PinLoader.PinLoaderFactory<ValueHolder> pinLoaderFactory = new PinLoader.PinLoaderFactory<ValueHolder>() {
        @Override
        public ValueHolder create(Context context, int loaderId, Bundle args) {
            switch (loaderId) {
                case 6: {
                    Log.i(TAG, "loadInBackground VERIFY_PIN");

                    // The payload's customer_pin is left empty. The digits reach verifyPin
                    // separately as the pinChars array.
                    JSONObject payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, null, sessionId, transactionId, screenName,
                            null, FingerprintKeyStore.getAllStatuses(getActivity(), prefs));

                    try {
                        payload.put("customer_pin", "");
                    } catch (JSONException ex) {
                        DrabedorHelper.logException(TAG, ex);
                    }

                    return apiClient.verifyPin(serverUrl, payload, pinChars, null, customerId, accessToken);
                }

                case 7: {
                    Log.i(TAG, "loadInBackground FORGOT_PIN");
                    return apiClient.forgotPin(serverUrl, sessionId, customerId, transactionId, accessToken);
                }
            }

            // Unknown ids yield null, which onLoadFinished treats as status -1 and answers with
            // try-again.
            return null;
        }
    };

    // action 100 starts the forgot-PIN request
    @Override
    public void handleError(int actionCode, Object data) {
        // Action 100 starts the forgot-PIN loader with a progress indicator. Every other action
        // goes to the base class.
        if (actionCode == 100) {
            showProgress(getString(StringResourceIds.branotia_progress_message_1));
            loaderManager.initLoader(7, null, verifyLoaderCallbacks).forceLoad();
        } else {
            super.handleError(actionCode, data);
        }
    }

    @Override
    public void onDismissed(Boolean fingerprintFailed, String message) {}
}
