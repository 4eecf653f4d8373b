package branotia;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;

import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

import branotia.core.data.CryptoException;

/**
 * Payment screen of a verified customer: pay with the PIN (verify-pin gives back the server part of
 * the private key) or with the fingerprint (biometric signature), then the signed consent.
 */
public class AuthPayFragment extends PaymentFragment implements FingerprintDialogFragment.DialogResultListener, View.OnKeyListener {
    public static final String TAG = AuthPayFragment.class.getSimpleName() + "-Drabedor";

    public EditText[] pinFields;
    public TextWatcher[] pinWatchers;
    public final char[] pinChars = new char[4];
    public FingerprintManager.CryptoObject cryptoObject;
    public String privateKeyServer;
    public String pinUid;

    public static AuthPayFragment newInstance(FragmentActivity activity, EncryptedPrefs prefs, CheckoutSession config, String sessionId) {
        AuthPayFragment fragment = new AuthPayFragment();
        Bundle args = new Bundle();
        args.putSerializable("CONFIG", config);
        args.putString("session_id", sessionId);
        args.putBoolean("use_fingerprint", prefs.getBoolean("branotia_use_fingerprint", false)
                && FingerprintKeyStore.canUseFingerprint(activity, true));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (prefs == null || session == null || DrabedorHelper.isBlank(transactionId)) {
            failMissingState();
            return null;
        }
        View v = inflater.inflate(LayoutIds.mk_fragment_auth_pay, container, false);
        bindView(v, getString(StringResourceIds.branotia_toolbar_title) + "\n" + getString(StringResourceIds.branotia_toolbar_title1), "AUTH_SCREEN");
        CallbackManager.getInstance().sendEventToPrimary(sessionId, "AUTH_SCREEN", "ENTRY");

        boolean useFingerprint = getArguments().getBoolean("use_fingerprint", false);
        ((TextView) v.findViewById(ViewIds.lblauthpaymsg)).setText(getString(useFingerprint
                ? StringResourceIds.branotia_lbl_pay_use_fp : StringResourceIds.branotia_lblEnterPin, displayName));

        Pair<EditText[], TextWatcher[]> pinData = PinInputHelper.setupPinFields(v, new PinInputCallback() {
            @Override
            public void onPinChanged(int index, char c, boolean lastField) {
                pinChars[index - 1] = c;
                if (c != '\0' && lastField) {
                    DrabedorHelper.hideKeyboard(getActivity(), pinFields[3]);
                }
            }
        });
        pinFields = pinData.first;
        pinWatchers = pinData.second;

        Button payButton = v.findViewById(ViewIds.btnEnterPin);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DrabedorHelper.countFilledChars(pinChars) == 4) {
                    showProgress(getString(StringResourceIds.branotia_progress_message_2));
                    loaderManager.initLoader(6, null, loaderCallbacks).forceLoad();
                } else {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_Pin_Err3), null, true, null);
                }
            }
        });

        Button fingerprintButton = v.findViewById(ViewIds.btnUseFingerprint);
        fingerprintButton.setVisibility(useFingerprint ? View.VISIBLE : View.GONE);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFingerprintAuth();
            }
        });
        return v;
    }

    public final void startFingerprintAuth() {
        try {
            showProgress(getString(StringResourceIds.branotia_progress_message_2));
            Signature signature = FingerprintKeyStore.createBiometricSignature("mk_biometric_key", prefs);
            FingerprintDialogFragment fpFragment = new FingerprintDialogFragment();
            fpFragment.setCryptoObject(new FingerprintManager.CryptoObject(signature));
            fpFragment.setListener(this);
            fpFragment.show(getActivity().getSupportFragmentManager(), "auth_pay_fp_verification_fragment");
        } catch (CryptoException e) {
            hideProgress();
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
        }
    }

    @Override
    public void onAuthenticated(boolean isSuccess, FingerprintManager.CryptoObject cryptoObject) {
        if (isSuccess && cryptoObject != null && !resultReceived && getActivity() != null) {
            this.cryptoObject = cryptoObject;
            loaderManager.initLoader(4, null, loaderCallbacks).forceLoad();
        } else {
            hideProgress();
        }
    }

    @Override
    public void onDismissed(Boolean fingerprintFailed, String reason) {
        hideProgress();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            return PinInputHelper.handlePinKey(pinFields, v);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        PinInputHelper.setPinListeners(true, pinWatchers, pinFields, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PinInputHelper.setPinListeners(false, pinWatchers, pinFields, null);
        hideProgress();
    }

    // loader ids: 6 = verify PIN, 4 = signed consent and auth
    public final PinLoader.PinLoaderFactory<ValueHolder> loaderFactory = new PinLoader.PinLoaderFactory<ValueHolder>() {
        @Override
        public ValueHolder create(Context context, int id, Bundle args) {
            if (id == 6) {
                Log.i(TAG, "loadInBackground VERIFY_PIN");
                org.json.JSONObject payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, session, sessionId,
                        transactionId, screenName, "VERIFY_PIN_EVENT", FingerprintKeyStore.getAllStatuses(getActivity(), prefs));
                try {
                    payload.put("customer_pin", "");
                } catch (org.json.JSONException e) {
                    DrabedorHelper.logException(TAG, e);
                }
                return apiClient.verifyPin(serverUrl, payload, pinChars, null, customerId, accessToken);
            }
            Log.i(TAG, "loadInBackground AUTH");
            String privateKey = null;
            Signature signature = null;
            try {
                if (cryptoObject != null) {
                    signature = cryptoObject.getSignature();
                } else {
                    privateKey = DrabedorHelper.xorDecode(privateKeyServer, prefs.getString("branotia_pk_local_fragment", ""));
                }
            } catch (Exception e) {
                return new ValueHolder(1, 23);
            }
            return ConsentBuilder.buildConsent(getActivity(), prefs, serverUrl, sessionId, customerId, transactionId, displayName,
                    session, privateKey, signature, accessToken, cryptoObject != null ? "F" : "P", screenName, pinUid);
        }
    };

    public final LoaderManager.LoaderCallbacks<ValueHolder> loaderCallbacks = new LoaderManager.LoaderCallbacks<ValueHolder>() {
        @Override
        public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
            return new PinLoader<>(getActivity(), id, args, loaderFactory);
        }

        @Override
        public void onLoadFinished(Loader<ValueHolder> loader, ValueHolder holder) {
            int id = loader.getId();
            loaderManager.destroyLoader(id);
            if (resultReceived || getActivity() == null) {
                hideProgress();
                return;
            }
            int kind = holder != null ? holder.getKind() : -1;
            ErrorInfo error = holder != null ? holder.getError() : null;
            int code = error != null ? error.getErrorCode() : -1;
            if (id == 6) {
                Arrays.fill(pinChars, '\0');
                PinInputHelper.clearPinFrom(pinFields, 0);
            }
            if (kind != 0 && kind != 1) {
                resetFlow();
                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
            } else if (id == 6 && kind == 0) {
                Map<String, String> map = (Map<String, String>) holder.getValue();
                privateKeyServer = map.get("private_key_server_fragment");
                pinUid = map.get("pin_uid");
                cryptoObject = null;
                loaderManager.initLoader(4, null, loaderCallbacks).forceLoad();
            } else if (id == 6) {
                hideProgress();
                pinFields[0].requestFocus();
                if (code == 2521 || code == 2519) {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            attemptsLeftText(error.getSubErrorCode()), null, true, null);
                } else if (code == 2524) {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_pay_pin_verification_exceeded), resultListener, true, code);
                } else {
                    showServerErrorDialog(code, isNetBanking);
                }
            } else {
                resetFlow();
                cryptoObject = null;
                privateKeyServer = null;
                if (kind == 0) {
                    handleRedirect((Map<String, String>) holder.getValue(), TAG, null);
                } else if (holder.getErrorCode() == 22 || holder.getErrorCode() == 23) {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_try_again), resultListener, true, 1);
                } else {
                    showErrorDialog(code);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ValueHolder> loader) {
        }
    };
}
