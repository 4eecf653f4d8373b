package branotia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorButton;
import com.drabedor.android.twofa.model.DrabedorEditText;
import com.drabedor.android.twofa.model.DrabedorTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

public class OtpFragment extends PaymentFragment {

    public static final String LOG_TAG = OtpFragment.class.getSimpleName() + "-Drabedor";
    public DrabedorEditText otpInput;
    public DrabedorButton verifyButton;
    public PinDigitWatcher otpTextWatcher;
    public boolean resendRequested = false;
    public String serverKeyFragment = null;

    public OtpFragment() {
    }

    public static OtpFragment newInstance(CheckoutSession checkoutSession, String sessionId) {
        OtpFragment otpFragment = new OtpFragment();
        Bundle args = new Bundle();
        args.putSerializable("CONFIG", checkoutSession);
        args.putString("session_id", sessionId);
        otpFragment.setArguments(args);
        return otpFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (prefs == null || session == null || DrabedorHelper.isBlank(transactionId)) {
            failMissingState();
            return null;
        }

        View view = inflater.inflate(LayoutIds.mk_fragment_verify_otp, container, false);
        bindView(view, getString(StringResourceIds.branotia_toolbar_title) + "\n" + getString(StringResourceIds.branotia_toolbar_title1), "OTP_SCREEN");
        CallbackManager.getInstance().sendEventToPrimary(sessionId, "FTU_SETUP_CODE_SCREEN",
                "ENTRY");

        boolean hasCustId = prefs.getBoolean("branotia_hasCustomerID", false);
        boolean isPinSetupDone = prefs.getBoolean("branotia_isVerified", false);
        boolean isChangePrimaryMobileNo = prefs.getBoolean("branotia_changePhone", false);


        if (hasCustId && !(prefs.getBoolean("branotia_migration_for_rbi", false))) {
            DrabedorHelper.preserveNetBankingPrefs(prefs);
            customerId = null;
            accessToken = null;
            hasCustId = false;
        }

        showProgress(getString(StringResourceIds.branotia_progress_message_1));

        // Loader ids: 1 = GET_CUSTOMER_ID, 2 = VERIFY_OTP, 5 = RESEND_OTP, 9 = CHANGE_PRIMARY_PHONE, 11 = GET_BALANCE
        if (hasCustId) {
            if (isChangePrimaryMobileNo) {
                loaderManager.initLoader(9, null, resultCallbacks).forceLoad();
            } else if (!isPinSetupDone) {
                if (isNetBanking) {
                    loaderManager.initLoader(11, null, resultCallbacks).forceLoad();
                }
                loaderManager.initLoader(5, null, resultCallbacks).forceLoad();
            } else {
                hideProgress();
            }
        } else {
            loaderManager.initLoader(1, null, resultCallbacks).forceLoad();
        }

        DrabedorTextView lblOTP = (DrabedorTextView) view.findViewById(ViewIds.lblOTP);
        lblOTP.setText(getString(StringResourceIds.branotia_lblOTP, DrabedorHelper.lastTwoChars(session.getCustomerPhone())));

        DrabedorTextView lblQuest = (DrabedorTextView) view.findViewById(ViewIds.lblQuest);
        lblQuest.setText(getString(StringResourceIds.branotia_lbl_ptr_bank, session.getBankDetails().getBankName()));

        otpInput = (DrabedorEditText) view.findViewById(ViewIds.txtOtp);
        PinInputHelper.setSecureInput(otpInput);
        otpTextWatcher = new PinDigitWatcher(1, otpInput, null, 6, otpCompleteListener);

        verifyButton = (DrabedorButton) view.findViewById(ViewIds.btnVerifyOTP);
        PinInputHelper.setViewsEnabled(false, verifyButton);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otpInput != null && otpInput.getText() != null && otpInput.getText().length() == 6) {
                    showProgress(getString(StringResourceIds.branotia_progress_message_1));
                    loaderManager.initLoader(2, null, resultCallbacks).forceLoad();
                } else {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_otp_empty), null, true, null);
                }
            }
        });

        DrabedorButton btnResendOTP = (DrabedorButton) view.findViewById(ViewIds.btnResendOTP);
        btnResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!resendRequested) {
                    resendRequested = true;
                    showProgress(getString(StringResourceIds.branotia_progress_message_1));
                    loaderManager.initLoader(5, null, resultCallbacks).forceLoad();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        otpInput = null;
        verifyButton = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (otpInput == null) return; // no view: the screen opened without its state
        DrabedorHelper.hideKeyboard(getActivity(), otpInput);
        otpInput.removeTextChangedListener(otpTextWatcher);
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (otpInput == null) return; // no view: the screen opened without its state
        if (otpInput.getText() != null) {
            int lengthOtp = otpInput.getText().length();
            otpInput.setSelection(lengthOtp);
            if (lengthOtp == 6) {
                otpInput.clearFocus();
                DrabedorHelper.hideKeyboard(getActivity(), otpInput);
            } else {
                otpInput.requestFocus();
            }
        }
        otpInput.addTextChangedListener(otpTextWatcher);
    }

    @Override
    public void handleError(int index, Object callback) {
        if (index == 100) {
            DrabedorHelper.hideKeyboard(getActivity(), otpInput);
            SessionInfo response = DrabedorHelper.createAuthResponse(
                    isNetBanking,
                    isLoginFlow,
                    ErrorCode.UNKNOWN_ERROR,
                    getString(StringResourceIds.branotia_internal_error));
            DrabedorHelper.handleBankAccountNotFound(getActivity(), prefs, sessionId, session, response, isNetBanking, isLoginFlow, true, "FAILED",
                    "SDK", 6503, getString(StringResourceIds.branotia_payment_failed));
        } else {
            super.handleError(index, callback);
        }
    }

    public final LoaderManager.LoaderCallbacks<ValueHolder> resultCallbacks =
            new LoaderManager.LoaderCallbacks<ValueHolder>() {
                @Override
                public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
                    return new PinLoader(getActivity(), id, args, loaderFactory);
                }

                @Override
                public void onLoadFinished(final Loader<ValueHolder> loader, ValueHolder callback) {
                    if (resultReceived || getActivity() == null) {
                        hideProgress();
                        return;
                    }
                    Map<String, String> map = null;
                    int loaderId = loader.getId();
                    loaderManager.destroyLoader(loaderId);
                    int loaderStatus = -1;
                    int errorCode = -1;
                    ErrorInfo errorInfo = null;
                    if (callback != null) {
                        loaderStatus = callback.getKind();
                        errorInfo = callback.getError();
                        if (errorInfo != null)
                            errorCode = errorInfo.getErrorCode();
                    }
                    if (loaderId == 11) {

                        Log.i(LOG_TAG, "in onLoadFinished() GET_BALANCE STATUS : " + loaderStatus);

                        if (loaderStatus == 0) {
                            map = (Map<String, String>) callback.getValue();
                        }
                        updateBalance(map);
                        return;
                    }

                    hideProgress();

                    if (loaderStatus == -1 || loaderStatus == 5 || loaderStatus == 4 || loaderStatus == 2 || loaderStatus == 3) {
                        if (loaderId == 1) {
                            DrabedorHelper.preservePrefs(prefs);
                        }
                        if (loaderId == 5) {
                            resendRequested = false;
                        }
                        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_error_title),
                                getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
                        return;
                    }

                    switch (loaderId) {
                        case 1: // GET_CUSTOMER_ID
                            Log.i(LOG_TAG, "in onLoadFinished() GET_CUSTOMER_ID STATUS : " + loaderStatus);
                            prefs.putBoolean2("branotia_migration_for_rbi", true);
                            if (loaderStatus == 0) {
                                try {
                                    map = (Map<String, String>) callback.getValue();
                                    if (map != null) {
                                        customerId = map.get("customer_id");
                                        String merchantName = map.get("merchant_name");
                                        accessToken = map.get("mk_access_token_reg");
                                        session.setMerchantName(merchantName);
                                        prefs.putString2("branotia_global_customer_id", map.get("global_customer_id"));
                                        prefs.putString2("branotia_customer_id", customerId);
                                        prefs.putString2("branotia_merchant_name", merchantName);
                                        prefs.putString2("branotia_mk_accesstoken_reg", accessToken);
                                        prefs.putBoolean2("branotia_hasCustomerID", true);
                                    }

                                    serverKeyFragment = null;

                                    if (isNetBanking) {
                                        loaderManager.initLoader(11, null, resultCallbacks).forceLoad();
                                    }
                                } catch (Exception e) {
                                    DrabedorHelper.logException(LOG_TAG, e);
                                    DrabedorHelper.preservePrefs(prefs);
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getActivity().getString(StringResourceIds.branotia_alert_title),
                                            getActivity().getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
                                }
                            } else if (loaderStatus == 1) {
                                if (callback.getErrorCode() == 100) {
                                    DrabedorHelper.preservePrefs(prefs);
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getActivity().getString(StringResourceIds.branotia_alert_title),
                                            getActivity().getString(StringResourceIds.branotia_try_again), resultListener, true, 100);
                                } else if (errorCode == 2524) {
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_err_2524), resultListener, true, errorCode);
                                } else if (errorInfo != null) {
                                    showServerErrorDialog(errorCode, isNetBanking);
                                }
                            }
                            break;

                        case 9: // CHANGE_PRIMARY_PHONE
                            Log.i(LOG_TAG, "in onLoadFinished() CHANGE_PRIMARY_PHONE STATUS : " + loaderStatus);
                            if (loaderStatus == 0) {
                                prefs.remove2("branotia_changePhone");
                                if (isNetBanking) {
                                    loaderManager.initLoader(11, null, resultCallbacks).forceLoad();
                                }
                            } else if (loaderStatus == 1) {
                                showServerErrorDialog(errorCode, isNetBanking);
                            }
                            break;

                        case 5: // RESEND_OTP
                            Log.i(LOG_TAG, "in onLoadFinished() RESEND_OTP STATUS : " + loaderStatus);
                            if (loaderStatus == 0) {
                                otpInput.setText("");
                                otpInput.requestFocus();
                                if (resendRequested) {
                                    resendRequested = false;
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_resend_msg, DrabedorHelper.lastTwoChars(session.getCustomerPhone())),
                                            null, true, null);
                                }
                            } else if (loaderStatus == 1) {
                                resendRequested = false;
                                if (errorCode == 2516) {
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_err_2516), resultListener, true, errorCode);
                                } else if (errorCode == 2524) {
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_err_2524), resultListener, true, errorCode);
                                } else {
                                    showServerErrorDialog(errorCode, isNetBanking);
                                }
                            }
                            break;

                        case 2: // VERIFY_OTP
                            Log.i(LOG_TAG, "in onLoadFinished() VERIFY_OTP STATUS : " + loaderStatus);
                            if (loaderStatus == 0) {
                                boolean isPinSetupEligible = false;
                                String pinUid = null;
                                String privateKeyServerFragment = null;
                                map = (Map<String, String>) callback.getValue();
                                if (map != null) {
                                    isPinSetupEligible = Boolean.parseBoolean(map.get("is_pin_setup"));
                                    pinUid = map.get("pin_uid");
                                    if (isPinSetupEligible) {
                                        prefs.putBoolean2("branotia_isVerified", true);
                                        privateKeyServerFragment = map.get("private_key_server_fragment");
                                    }
                                }
                                prefs.putBoolean2("branotia_is_pin_setup", isPinSetupEligible);
                                prefs.putInt2("branotia_pref_landing_screen_state", 2);
                                pinHandler.sendMessage(pinHandler.obtainMessage(1, new String[]{privateKeyServerFragment, pinUid}));
                            } else if (loaderStatus == 1) {
                                if (errorCode == 2506) {
                                    otpInput.setText("");
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            (isNetBanking) ? getString(StringResourceIds.branotia_err_2506) : getString(StringResourceIds.branotia_err_2506_cards,
                                                    DrabedorHelper.lastTwoChars(session.getCustomerPhone())), resultListener, true, errorCode);
                                } else if (errorCode == 2513) {
                                    otpInput.setText("");
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_err_2513), null, true, null);
                                } else if (errorCode == 2515) {
                                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                                            getString(StringResourceIds.branotia_err_2515), resultListener, true, errorCode);
                                } else {
                                    showServerErrorDialog(errorCode, isNetBanking);
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onLoaderReset(Loader<ValueHolder> loader) {
                }
            };

    public final PinDigitWatcher.DigitListener otpCompleteListener = new PinDigitWatcher.DigitListener() {
        @Override
        public void onDigitsChanged(int which, char[] digits) {
            if (which == 1) {
                if (DrabedorHelper.countFilledChars(digits) == 6) {
                    DrabedorHelper.hideKeyboard(getActivity(), otpInput);
                    PinInputHelper.setViewsEnabled(true, verifyButton);
                } else {
                    PinInputHelper.setViewsEnabled(false, verifyButton);
                }
            }
        }
    };

    public final Handler pinHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1 && getActivity() != null) {
                String[] value = (String[]) msg.obj;
                CreatePinFragment createPinFragment = CreatePinFragment.newInstance(session, value[0], transactionId, value[1]);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                DrabedorHelper.popAllFragments(fragmentManager);
                fragmentManager.beginTransaction()
                        .add(ViewIds.fragment_placeholder, createPinFragment, "createpin")
                        .addToBackStack("createpin")
                        .commit();
            }
            return true;
        }
    });

    public final PinLoader.PinLoaderFactory<ValueHolder> loaderFactory = new PinLoader.PinLoaderFactory<ValueHolder>() {
        @Override
        public ValueHolder create(Context context, int loaderId, Bundle args) {
            ValueHolder result = null;
            JSONObject payload;

            FeatureState[] fingeprintStatuses = FingerprintKeyStore.getAllStatuses(getActivity(), prefs);

            switch (loaderId) {
                case 1: // GET_CUSTOMER_ID
                    Log.i(LOG_TAG, "loadInBackground GET_CUSTOMER_ID");
                    try {
                        byte[] encodedSecretKey = CryptoUtil.generateSecretKey().getEncoded();
                        byte[] keyFragmentLocal = new byte[encodedSecretKey.length];
                        byte[] keyFragmentServer = new byte[encodedSecretKey.length];
                        for (int i = 0; i < encodedSecretKey.length; i++) {
                            keyFragmentLocal[i] = (byte) CryptoUtil.randomInt(256);
                            keyFragmentServer[i] = (byte) (encodedSecretKey[i] ^ keyFragmentLocal[i]);
                        }
                        String base64StrLocal = ConvUtil.toBase64(keyFragmentLocal);
                        prefs.putString2("branotia_base64StrLocal", base64StrLocal);
                        String base64StrServer = ConvUtil.toBase64(keyFragmentServer);
                        Arrays.fill(encodedSecretKey, (byte) 0);
                        Arrays.fill(keyFragmentLocal, (byte) 0);
                        Arrays.fill(keyFragmentServer, (byte) 0);

                        KeyPair keyPair = CryptoUtil.generateKeyPair();
                        PrivateKey privateKey = keyPair.getPrivate();
                        PublicKey publicKey = keyPair.getPublic();

                        byte[] encodedPrivateKey = privateKey.getEncoded();
                        byte[] pkFragmentLocal = new byte[encodedPrivateKey.length];
                        byte[] pkFragmentServer = new byte[encodedPrivateKey.length];
                        for (int i = 0; i < encodedPrivateKey.length; i++) {
                            pkFragmentLocal[i] = (byte) CryptoUtil.randomInt(256);
                            pkFragmentServer[i] = (byte) (encodedPrivateKey[i] ^ pkFragmentLocal[i]);
                        }
                        String base64StrPrivateKeyLocal = ConvUtil.toBase64(pkFragmentLocal);
                        serverKeyFragment = ConvUtil.toBase64(pkFragmentServer);
                        Arrays.fill(encodedPrivateKey, (byte) 0);
                        Arrays.fill(pkFragmentLocal, (byte) 0);
                        Arrays.fill(pkFragmentServer, (byte) 0);

                        String publickeyStr = ConvUtil.toBase64(publicKey.getEncoded());
                        prefs.putString2("branotia_pk_local_fragment", base64StrPrivateKeyLocal);

                        payload = PayloadBuilder.buildEventPayload(getActivity(), session, sessionId, transactionId, screenName, "ENTRY", fingeprintStatuses);

                        payload.put("customer_public_key", publickeyStr);
                        payload.put("private_key_server_fragment", serverKeyFragment);
                        payload.put("customer_encryption_key", base64StrServer);

                        return apiClient.getCustomerId(serverUrl, payload, customerId);

                    } catch (Exception e) {
                        DrabedorHelper.logException(LOG_TAG, e);
                        return new ValueHolder(1, 100);
                    }

                case 11: // GET_BALANCE
                    Log.i(LOG_TAG, "loadInBackground GET_BALANCE");
                    return apiClient.accountBalance(serverUrl, customerId, accessToken, session.getAccountRef(), String.valueOf(session.getBankCode().getBankCode()),
                            session.getAccountAlias(), isLoginFlow, screenName, session.getBankTransactionId(), session.getNetBankingAccountId());


                case 5: // RESEND_OTP
                    Log.i(LOG_TAG, "loadInBackground RESEND_OTP " + ((resendRequested) ? "Retry OTP" : ""));
                    payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, session, sessionId, transactionId, screenName, "ENTRY",
                            fingeprintStatuses);
                    if (resendRequested) {
                        payload.remove("customer_user_info");
                        try {
                            payload.put("operation", "resend_otp");
                        } catch (JSONException e) {
                            DrabedorHelper.logException(LOG_TAG, e);
                        }
                    }
                    return apiClient.resendOtp(serverUrl, payload, customerId, accessToken);

                case 2: // VERIFY_OTP
                    Log.i(LOG_TAG, "loadInBackground VERIFY_OTP");
                    payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, session, sessionId, transactionId, screenName, "VERIFY_OTP_EVENT",
                            fingeprintStatuses);
                    try {
                        if (otpInput.getText() != null)
                            payload.put("customer_otp", otpInput.getText().toString());
                    } catch (JSONException e) {
                        DrabedorHelper.logException(LOG_TAG, e);
                    }
                    return apiClient.verifyOtp(serverUrl, payload, customerId, accessToken);

                case 9: // CHANGE_PRIMARY_PHONE
                    Log.i(LOG_TAG, "loadInBackground CHANGE_PRIMARY_PHONE");
                    payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, session, sessionId, transactionId, screenName, "ENTRY",
                            fingeprintStatuses);
                    try {
                        payload.put("customer_phone", session.getCustomerPhone());
                    } catch (JSONException e) {
                        DrabedorHelper.logException(LOG_TAG, e);
                    }
                    return apiClient.changePrimaryPhone(serverUrl, payload, customerId, accessToken);
            }
            return result;
        }
    };
}
