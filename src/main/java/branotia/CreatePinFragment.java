/*
 * Collects and confirms a four-digit PIN, or skips entry when a PIN is already set up, and then
 * drives a verify step and a pay step through background loaders. getPin checks both PIN fields
 * and either opens a fingerprint dialog or starts loader 3. A successful verify stores the
 * returned server key and pin uid, then chains straight into loader 4. A successful fingerprint
 * check returns through onAuthenticated, which keeps the CryptoObject so loader 4 can sign with
 * it. The task factory reads pinChars, privateKeyServer, pinUid and cryptoObject, which the UI
 * callbacks write, and PIN char arrays are zeroed once used.
 */
package branotia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorTextView;
import branotia.core.data.CryptoException;
import branotia.PinLoader.PinLoaderFactory;

import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

/**
 * Acts as the fingerprint dialog's listener, so the dialog reports back through onAuthenticated
 * and onDismissed rather than returning a value.
 */
public class CreatePinFragment extends PaymentFragment implements FingerprintDialogFragment.DialogResultListener {
    public static final String TAG = CreatePinFragment.class.getSimpleName() + "-Drabedor";

    public Button payButton;
    public CheckBox fingerprintCheckBox;
    public EditText pinEditText;
    public EditText reEnterPinEditText;
    /**
     * Both arrays are created only when the PIN fields are shown, and onPause and onResume pass
     * them to PinInputHelper to detach and reattach the watchers.
     */
    public EditText[] pinEditTexts;
    public TextWatcher[] textWatchers;

    /**
     * Set in onAuthenticated, read by task 4 to get its Signature, and cleared after a successful
     * payment.
     */
    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Always four slots. getPin fills it and task 3 sends it. It is zeroed after a PIN mismatch
     * and once a verify result passes the generic-failure check.
     */
    public final char[] pinChars = new char[4];
    /**
     * Comes from the fragment arguments in setup mode or from the verify response otherwise. Task
     * 4 and the pay success branch XOR-decode it with a value read from prefs.
     */
    public String privateKeyServer = "";

    /**
     * Read from the arguments. When true, the PIN fields are never bound, so every PIN-field path
     * first checks this flag or the fields for null.
     */
    public boolean isPinSetup = false;
    public String pinUid = null;
    /**
     * Holds the most recent icon request code, so a late image for an older request is dropped.
     * For example, matching PINs start request 1 and a later mismatch starts request 2; if image 1
     * arrives afterwards, 59 fails and the wrong-icon state stays.
     */
    public int pendingRequest = -1;

    public final ImageRequest.Callback iconCallback = new ImageRequest.Callback() {
        @Override
        public Object onResult(int requestCode, Object result) {
            if (requestCode == pendingRequest) {
                PinInputHelper.setDrawableEnd(reEnterPinEditText, (Drawable) result);
            }
            return null;
        }
    };

    /**
     * A non-null fingerprint key both stores the key and marks the PIN as already set up.
     * onCreateView reads back these same argument keys.
     */
    public static CreatePinFragment newInstance(final CheckoutSession config, final String fingerPrintCryptoKey, final String sessionId, final String pinUid) {
        CreatePinFragment fragment = new CreatePinFragment();
        Bundle args = new Bundle();
        args.putSerializable("CONFIG", config);
        args.putString("session_id", sessionId);
        args.putString("pin_uid", pinUid);

        if (fingerPrintCryptoKey != null) {
            args.putString("private_key_server_fragment", fingerPrintCryptoKey);
            args.putBoolean("is_pin_setup", true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("NewApi")
    public final void getPin() {
        // Nothing happens unless checkBalance passes.
        if (!checkBalance()) {
            return;
        }
        // Setup mode has no PIN fields, so the button goes straight to fingerprint auth or to the
        // pay loader with progress shown.
        if (isPinSetup) {
            if (DrabedorHelper.isAtLeastMarshmallow() && fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                startFingerprintAuth();
                return;
            }
            startPayLoader(true);
        } else if (pinEditText != null && reEnterPinEditText != null) {
            // Local copy of the re-entered PIN, zeroed at 128 on every path through this branch.
            char[] pinChars2 = new char[4];

            Editable pinEditable = pinEditText.getEditableText();
            final int pinLength = pinEditable.length();
            // Copies only the typed characters into the leading slots of pinChars.
            pinEditable.getChars(0, pinLength, pinChars, 0);

            pinEditable = reEnterPinEditText.getEditableText();
            pinEditable.getChars(0, pinEditable.length(), pinChars2, 0);

            // Both fields must match and all four slots must be filled. For example, "12" in both
            // fields matches but counts 2, so the Pin_Err3 dialog is shown instead of a loader.
            if (DrabedorHelper.equalPins(pinChars, pinChars2)) {
                if (DrabedorHelper.countFilledChars(pinChars) == 4) {
                    if (DrabedorHelper.isAtLeastMarshmallow() && fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                        startFingerprintAuth();
                    } else {
                        startVerifyLoader();
                    }
                } else {
                    DialogHelper.showMessageDialogCancelable(getActivity(),
                            getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_Pin_Err3), null, true, null);
                    pinEditText.requestFocus();
                }

            } else {
                // On a mismatch both fields are emptied, focus goes back to the first field and
                // the shared pinChars is wiped.
                Log.i(TAG, "CreatePinFragment.getPin() \u2014 Pins do not match");

                DialogHelper.showMessageDialogCancelable(getActivity(),
                        getString(StringResourceIds.branotia_alert_title),
                        getString(StringResourceIds.branotia_Pin_Err1), null, true, null);
                pinEditText.setText("", TextView.BufferType.EDITABLE);
                reEnterPinEditText.setText("", TextView.BufferType.EDITABLE);
                pinEditText.requestFocus();
                Arrays.fill(pinChars, (char) 0);
            }

            Arrays.fill(pinChars2, (char) 0);
        }
    }

    /**
     * Runs only while the fragment is active. show is false when chained from a successful verify,
     * because the verify progress is still on screen.
     */
    public final void startPayLoader(final boolean show) {
        if (isActive()) {
            if (show) {
                showProgress(getString(StringResourceIds.branotia_progress_message_2));
            }
            // onLoadFinished destroys each loader, so initLoader builds a fresh loader here rather
            // than redelivering an old result. forceLoad then starts it.
            loaderManager.initLoader(4, null, loaderCallbacks).forceLoad();
        }
    }

    public final void startVerifyLoader() {
        showProgress(getString(StringResourceIds.branotia_progress_message_2));

        loaderManager.initLoader(3, null, loaderCallbacks).forceLoad();
    }

    /**
     * Records the request code before starting the request, so iconCallback can tell whether the
     * incoming image is still wanted. The image is keyed by the re-entry field's view id.
     */
    public final void showIcon(final String iconName, final int requestCode) {
        this.pendingRequest = requestCode;
        startRequest(new ImageRequest<>(String.valueOf(reEnterPinEditText.getId()), iconName, 0, 0, -1, 0, false, iconCallback, requestCode), 1);
    }

    public final void startFingerprintAuth() {
        try {
            if (getActivity() != null) {
                showProgress(getString(StringResourceIds.branotia_progress_message_2));
                // Builds a Signature under a fixed key alias. If that throws CryptoException,
                // progress is hidden and a retry dialog with result code 1 is shown.
                final Signature signature = FingerprintKeyStore.createBiometricSignature("mk_biometric_key", prefs);

                FingerprintDialogFragment fpFragment = new FingerprintDialogFragment();
                // The dialog's outcome arrives later through onAuthenticated or onDismissed, and
                // the progress shown above stays on until then.
                fpFragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));
                fpFragment.setListener(this);
                fpFragment.show(getActivity().getSupportFragmentManager(),
                        "create_pin_fp_verification_fragment");
            }
        } catch (CryptoException e) {
            hideProgress();
            DialogHelper.showMessageDialogCancelable(getActivity(),
                    getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_try_again), resultListener, true,
                    1);
        }
    }

    // tag 1 is the PIN field, tag 2 the re-entered PIN field
    public final PinDigitWatcher.DigitListener pinChangeListener = new PinDigitWatcher.DigitListener() {
        @Override
        public void onDigitsChanged(int tag, char[] chars) {
            // Only the two PIN watchers' tags are handled.
            if (tag == 1 || tag == 2) {

                // Closes the keyboard once the re-entry field holds four filled characters.
                if (tag == 2 && DrabedorHelper.isPinFilled(chars) && chars.length == 4) {
                    DrabedorHelper.hideKeyboard(getActivity(), reEnterPinEditText);
                }

                if (reEnterPinEditText != null && pinEditText != null) {
                    char[] pin = new char[4];
                    char[] reEnterPin = new char[4];
                    Editable pinEditable = pinEditText.getEditableText();

                    pinEditable.getChars(0, pinEditText.getEditableText().length(), pin, 0);
                    pinEditable = reEnterPinEditText.getEditableText();
                    pinEditable.getChars(0, reEnterPinEditText.getEditableText().length(), reEnterPin, 0);

                    // The pay button and fingerprint checkbox become enabled as soon as either
                    // field has any filled character.
                    boolean isPinStarted = DrabedorHelper.countFilledChars(pin) > 0
                            || DrabedorHelper.countFilledChars(reEnterPin) > 0;
                    PinInputHelper.setViewsEnabled(isPinStarted, payButton, fingerprintCheckBox);

                    // Equal PINs get the check icon (request 1). Two full but different PINs get
                    // the wrong icon (request 2), as with "1234" against "1235". Any other state,
                    // such as "1234" against "12" when unequal, clears the icon.
                    if (DrabedorHelper.equalPins(pin, reEnterPin)) {
                        showIcon("mk_check.png", 1);
                    } else if (DrabedorHelper.countFilledChars(pin) == 4 && DrabedorHelper.countFilledChars(reEnterPin) == 4) {
                        showIcon("mk_wrong.png", 2);
                    } else {
                        PinInputHelper.setDrawableEnd(reEnterPinEditText, null);
                    }

                    // These copies exist only for this comparison and are wiped before returning.
                    Arrays.fill(reEnterPin, (char) 0);
                    Arrays.fill(pin, (char) 0);
                }
            }
        }
    };

    @Override
    public void handleError(int code, Object subCode) {
        // For these three codes the PIN fields are emptied so the user can start again. Any other
        // code goes to the superclass handler.
        if(code == 2518 ||  code == 2519 || code == 2521) {
            pinEditText.setText("");
            reEnterPinEditText.setText("");
            pinEditText.requestFocus();
        } else {
            super.handleError(code, subCode);
        }
    }

    // loader ids: 11 = balance, 3 = verify PIN, 4 = complete payment
    public final PinLoaderFactory<ValueHolder> taskFactory = new PinLoaderFactory<ValueHolder>() {
        @Override
        public ValueHolder create(final Context ctx, final int taskId, Bundle args) {
            ValueHolder holder = null;

            switch (taskId) {
                case 11:
                    Log.i(TAG, "loadInBackground GET_BALANCE");
                    holder = apiClient.accountBalance(serverUrl, customerId, accessToken, session.getAccountRef()
                            , String.valueOf(session.getBankCode().getBankCode())
                            , session.getAccountAlias()
                            , isLoginFlow, screenName, session.getBankTransactionId(), session.getNetBankingAccountId());
                    break;
                case 3:

                    Log.i(TAG, "loadInBackground COMPLETE_VERIFY");
                    // Passes the shared pinChars array, which onLoadFinished zeroes once the
                    // verify result is handled.
                    holder = apiClient.completeVerify(serverUrl, sessionId
                            , customerId, transactionId
                            , accessToken, pinChars);
                    break;
                case 4:

                    Log.i(TAG, "loadInBackground COMPLETE_PAY");
                    String serverPrivateKey;
                    Signature signature = null;
                    try {
                        // If decoding or reading the signature throws, the holder gets 1 and 23,
                        // which line up with the kind-1, error-code-23 branch of onLoadFinished:
                        // prefs are preserved and a retry dialog is shown.
                        serverPrivateKey = DrabedorHelper.xorDecode(privateKeyServer, prefs.getString("branotia_pk_local_fragment", ""));

                        // The signature stays null unless fingerprint auth has stored a
                        // CryptoObject, and buildConsent receives it either way.
                        if (DrabedorHelper.isAtLeastMarshmallow()) {
                            if (cryptoObject != null) {
                                signature = cryptoObject.getSignature();
                            }
                        }
                    } catch (Exception exp) {
                        holder = new ValueHolder(1, 23);
                        break;
                    }

                    holder = ConsentBuilder.buildConsent(getActivity(), prefs, serverUrl, sessionId, customerId, transactionId
                            , displayName, session, serverPrivateKey, signature, prefs.getString("branotia_mk_accesstoken_reg", ""), "P", screenName, pinUid);
                    break;
            }
            return holder;
        }
    };

    public final LoaderManager.LoaderCallbacks<ValueHolder> loaderCallbacks = new LoaderManager.LoaderCallbacks<ValueHolder>() {
        @Override
        public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
            // Every loader wraps the same taskFactory, so the loader id alone picks the work done.
            return new PinLoader<>(getActivity(), id, args, taskFactory);
        }

        @Override
        public void onLoaderReset(Loader<ValueHolder> loader) {
        }


        @SuppressLint("NewApi")
        @Override
        public void onLoadFinished(Loader<ValueHolder> loader, ValueHolder holder) {

            // After onResult has seen 1260, resultReceived is set and any later loader result is
            // dropped with only the progress hidden.
            if (resultReceived || getActivity() == null) {
                hideProgress();
                return;
            }

            final int taskId = loader.getId();
            // Destroyed right away, so the next initLoader with this id builds a new loader.
            loaderManager.destroyLoader(taskId);

            int kind = -1;
            int index = -1;
            ErrorInfo callback = null;

            if (holder != null) {
                kind = holder.getKind();
                callback = holder.getError();
                if (callback != null)
                    index = callback.getErrorCode();

            }

            if (taskId == 11) {
                Log.i(TAG, "in onLoadFinished() GET_BALANCE STATUS : " + kind);
                // The balance map is passed only on kind 0; anything else, including a null
                // holder, passes null.
                updateBalance((kind == 0) ? (Map<String, String>) holder.getValue() : null);
            } else {
                // Verify keeps progress visible because its success path chains into the pay
                // loader without showing it again.
                if (taskId != 3) {
                    hideProgress();
                }

                // Kinds -1, 2, 3, 4 and 5 are all treated as a generic failure with a retry
                // dialog. Verify preserves prefs, while pay clears session prefs.
                if (kind == -1 || kind == 5 || kind == 4 || kind == 2 || kind == 3) {
                    ConsentBuilder.consentSubmitted = false;
                    hideProgress();
                    if (taskId == 3) {
                        DrabedorHelper.preservePrefs(prefs);
                    } else if (taskId == 4) {
                        DrabedorHelper.clearSessionPrefs(prefs);
                    }
                    DialogHelper.showMessageDialogCancelable(getActivity(),
                            getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
                    return;
                }

                if (taskId == 3) {
                    Arrays.fill(pinChars, (char) 0);
                    Log.i(TAG, "in onLoadFinished() COMPLETE_VERIFY STATUS : " + kind);
                    if (kind == 0) {
                        try {
                            Map<String, String> map = (Map<String, String>) (holder.getValue());

                            // Marks the user verified before reading the response map.
                            prefs.putBoolean2("branotia_isVerified", true);
                            if (map != null) {
                                // The server key from the response replaces any argument value.
                                // pin_uid is replaced only when the response contains one.
                                privateKeyServer = map.get("private_key_server_fragment");
                                if (map.get("pin_uid") != null) {
                                    pinUid = map.get("pin_uid");
                                }
                            }
                            startPayLoader(false);
                        } catch (Exception exp) {
                            DrabedorHelper.logException(TAG, exp);
                            hideProgress();
                            DrabedorHelper.preservePrefs(prefs);
                            DialogHelper.showMessageDialogCancelable(getActivity(),
                                    getActivity().getString(StringResourceIds.branotia_alert_title),
                                    getActivity().getString(StringResourceIds.branotia_try_again), resultListener,
                                    true, 1);
                        }
                    } else if (kind == 1) {
                        hideProgress();
                        // The error code picks the message, and the same code is passed as the
                        // dialog result so resultListener can act on it. For 2521 the text is
                        // built from the sub-error code by attemptsLeftText, and codes not listed
                        // go to showServerErrorDialog.
                        if (index != -1) {
                            if (index == 2502) {
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title),
                                        getString(StringResourceIds.branotia_err_2502_01), resultListener,
                                        true, index);
                            } else if (index == 2507) {
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title),
                                        getString(StringResourceIds.branotia_err_2507), resultListener,
                                        true, index);
                            } else if (index == 2518) {
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title),
                                        getString(StringResourceIds.branotia_err_2518), resultListener,
                                        true, index);
                            } else if (index == 2519) {
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title),
                                        getString(StringResourceIds.branotia_err_2519_ftu), resultListener,
                                        true, index);
                            } else if (index == 2521) {
                                String message = attemptsLeftText(callback.getSubErrorCode());
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title), message, resultListener,
                                        true, index);
                            } else {
                                showServerErrorDialog(index, isNetBanking);
                            }
                        }
                    }
                } else if (taskId == 4) {
                    Log.i(TAG, "in onLoadFinished() COMPLETE_PAY STATUS : " + kind);
                    // The consent flag and pinUid are reset whatever the pay outcome.
                    ConsentBuilder.consentSubmitted = false;
                    pinUid = null;
                    if (kind == 0) {
                        prefs.putBoolean2("branotia_isVerified", true);
                        prefs.remove2("branotia_is_pin_setup");
                        // The key is decoded again for handleRedirect, then the crypto object and
                        // key are dropped.
                        String serverPrivateKey = DrabedorHelper.xorDecode(privateKeyServer, prefs.getString("branotia_pk_local_fragment", ""));
                        final Map<String, String> map = (Map<String, String>) (holder.getValue());
                        handleRedirect(map, TAG, serverPrivateKey);
                        cryptoObject = null;
                        privateKeyServer = null;
                    } else if (kind == 1) {
                        int errorCode = holder.getErrorCode();
                        // Codes 22 and 23 both show a retry dialog, and only 23, the code the
                        // factory produces on its own exception, preserves prefs. Other codes go
                        // to showErrorDialog with the ErrorInfo code.
                        if (errorCode == 23 || errorCode == 22) {
                            if (errorCode == 23) {
                                DrabedorHelper.preservePrefs(prefs);
                            }
                            DialogHelper.showMessageDialogCancelable(getActivity(),
                                    getActivity().getString(StringResourceIds.branotia_alert_title),
                                    getActivity().getString(StringResourceIds.branotia_try_again), resultListener,
                                    true, 1);
                        } else {
                            showErrorDialog(index);
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutEnrolment = LayoutIds.mk_fragment_create_pin;

        // Without prefs, session or a transaction id, failMissingState runs and no view is
        // returned.
        if (prefs == null || session == null || DrabedorHelper.isBlank(transactionId)) {
            failMissingState();
            return null;
        }

        View v = inflater.inflate(layoutEnrolment, container, false);

        if (getArguments() != null) {
            final Bundle args = getArguments();
            // pinUid defaults to an empty string when the argument is absent.
            pinUid = args.getString("pin_uid", "");
            if (args.containsKey("is_pin_setup")) {
                isPinSetup = args.getBoolean("is_pin_setup", false);
                if (isPinSetup) {
                    privateKeyServer = args.getString("private_key_server_fragment", "");
                }
            }
        }

        bindView(v, getString(StringResourceIds.branotia_toolbar_title) + "\n" + getString(StringResourceIds.branotia_toolbar_title1), "PIN_SETUP_SCREEN");
        CallbackManager.getInstance().sendEventToPrimary(sessionId, "FTU_AUTH_SCREEN", "ENTRY");

        // The balance loader runs only in the net banking flow.
        if (isNetBanking) {
            loaderManager.initLoader(11, null, loaderCallbacks).forceLoad();
        }

        fingerprintCheckBox = (CheckBox) v.findViewById(ViewIds.chkEnableFingerPrint);

        TextView linkedHeading = (DrabedorTextView) v.findViewById(ViewIds.llcreatepinheading);
        TextView pinMessage = (DrabedorTextView) v.findViewById(ViewIds.txtIsPinAlreadySetupMsg);
        String displayNameRef = session.getReference();
        // Falls back to the merchant name stored in prefs when the session has no reference.
        if (DrabedorHelper.isBlank(displayNameRef)) {
            displayNameRef = prefs.getString("branotia_merchant_name", "");
        }

        // Fingerprint availability decides whether the checkbox is visible and which heading and
        // message texts are used. When available, the checkbox starts checked.
        if (!FingerprintKeyStore.canUseFingerprint(getActivity(), true)) {
            fingerprintCheckBox.setVisibility(View.GONE);
            linkedHeading.setText(getString(StringResourceIds.branotia_lblCreatePinHeading_no_fp, displayNameRef));
            pinMessage.setText(getString(StringResourceIds.branotia_lblIsPinAlreadySetupMsg, displayNameRef));
        } else {
            fingerprintCheckBox.setVisibility(View.VISIBLE);
            fingerprintCheckBox.setChecked(true);
            fingerprintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each time the box is checked, availability is tested again, and the box is
                    // unchecked if fingerprint cannot be used.
                    if (fingerprintCheckBox != null && fingerprintCheckBox.isChecked()) {
                        if (!FingerprintKeyStore.canUseFingerprint(getActivity(), true)) {
                            fingerprintCheckBox.setChecked(false);
                        }
                    }
                }
            });
            linkedHeading.setText(getString(StringResourceIds.branotia_lblCreatePinHeading, displayNameRef));
            pinMessage.setText(getString(StringResourceIds.branotia_lblIsPinAlreadySetupMsg_fp, displayNameRef));
        }

        payButton = (Button) v.findViewById(ViewIds.btnPay);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPin();
            }
        });

        final LinearLayout pinLayout = (LinearLayout) v.findViewById(ViewIds.llcreatepin);

        // Setup mode shows only the already-set-up message. The edit texts and watchers are bound
        // only in the else branch.
        if (isPinSetup) {
            pinLayout.setVisibility(View.GONE);
            pinMessage.setVisibility(View.VISIBLE);
        } else {
            pinLayout.setVisibility(View.VISIBLE);
            pinMessage.setVisibility(View.GONE);

            pinEditText = (EditText) v.findViewById(ViewIds.txtPin);
            reEnterPinEditText = (EditText) v.findViewById(ViewIds.txtReEnterPin);
            PinInputHelper.setSecureInput(pinEditText, reEnterPinEditText);

            // Watcher 1 is given the re-entry field as well; watcher 2 gets null there. Both
            // report to pinChangeListener with tags 1 and 2.
            PinDigitWatcher watcher1 = new PinDigitWatcher(1, pinEditText, reEnterPinEditText, pinChangeListener);
            PinDigitWatcher watcher2 = new PinDigitWatcher(2, reEnterPinEditText, null, pinChangeListener);
            pinEditTexts = new EditText[]{pinEditText, reEnterPinEditText};
            textWatchers = new TextWatcher[]{watcher1, watcher2};
            pinEditText.requestFocus();
            // Stays disabled until pinChangeListener sees a first filled character.
            PinInputHelper.setViewsEnabled(false, payButton, fingerprintCheckBox);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only when PIN fields exist: listeners are detached here and reattached in onResume, so
        // the watchers run only while the fragment is resumed.
        if (!isPinSetup) {
            DrabedorHelper.hideKeyboard(getActivity(), pinEditText);
            PinInputHelper.setPinListeners(false, textWatchers, pinEditTexts, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isPinSetup) {
            DrabedorHelper.hideKeyboard(getActivity(), pinEditText);
            PinInputHelper.setPinListeners(true, textWatchers, pinEditTexts, null);
        }
    }

    @TargetApi(value = 23)
    @Override
    public void onAuthenticated(boolean isSuccess, FingerprintManager.CryptoObject cryptoObject) {
        // Once the 1260 result has arrived, a late fingerprint success starts nothing.
        if (resultReceived) {
            hideProgress();
            return;
        }
        // On success the crypto object is kept for task 4 and the fingerprint preference is
        // stored. Setup mode then pays directly, while new PINs are verified first. A failure
        // starts nothing here.
        if (isSuccess && cryptoObject != null && getActivity() != null) {
            this.cryptoObject = cryptoObject;
            prefs.putBoolean2("branotia_use_fingerprint", true);

            if (isPinSetup) {
                startPayLoader(true);
            } else {
                startVerifyLoader();
            }
        }
    }

    @Override
    public void onDismissed(final Boolean fingerprintFailed, final String reason) {
        hideProgress();
        if (resultReceived) {
            return;
        }

        // Unchecking the box after a failed fingerprint makes the next button tap use the plain
        // PIN or pay path.
        if (fingerprintFailed) {
            fingerprintCheckBox.setChecked(false);
        }
    }

    @Override
    public Object onResult(final int requestCode, final Object result) {
        switch (requestCode) {
            // Result 1260 sets resultReceived, which the loader and fingerprint callbacks check,
            // and closes any open fingerprint dialog found by its tag. Other codes go to the
            // superclass.
            case 1260:
                resultReceived = true;
                if (DrabedorHelper.isAtLeastMarshmallow() && getActivity() != null) {
                    DialogFragment fingerprintDialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("create_pin_fp_verification_fragment");
                    if (fingerprintDialogFragment != null) {
                        fingerprintDialogFragment.dismiss();
                    }
                }

                break;
            default:
                return super.onResult(requestCode, result);
        }
        return null;
    }
}
