package branotia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Fragment to change the PIN
 */
public class ChangePinFragment extends PinBaseFragment {


    private static final String TAG = ChangePinFragment.class.getSimpleName() + "-Drabedor";

    private EditText currentPinField;
    private EditText newPinField;
    private EditText confirmPinField;
    private Button submitButton;
    private final char[] oldPinChars = new char[4];
    private final char[] newPinChars = new char[4];
    private final char[] confirmPinChars = new char[4];

    private TextWatcher[] pinWatchers;
    private EditText[] pinFields;
    private int imageRequestCode = -1;


    public static ChangePinFragment newInstance(String sessionId) {
        ChangePinFragment f = new ChangePinFragment();
        Bundle args = new Bundle();
        args.putString("session_id", sessionId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (prefs == null || DrabedorHelper.isBlank(transactionId)) {
            CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), sessionId,
                    "FAILED", "SDK", 6502,
                    getString(StringResourceIds.branotia_operation_failed));
            return null;
        }

        View view = inflater.inflate(LayoutIds.mk_fragment_change_pin, container, false);
        bindButtons(view, getString(StringResourceIds.branotia_change_pin_title), "CHANGE_PIN_SCREEN");

        final DrabedorTextView lblFor = (DrabedorTextView) view.findViewById(ViewIds.lblChangePin);
        lblFor.setText(getString(StringResourceIds.branotia_to_change_pin, displayName));

        currentPinField = (EditText) view.findViewById(ViewIds.txtCurrentPin);
        newPinField = (EditText) view.findViewById(ViewIds.txtPin);
        confirmPinField = (EditText) view.findViewById(ViewIds.txtReenterPin);

        PinInputHelper.setSecureInput(currentPinField, newPinField, confirmPinField);
        final TextWatcher watcher1 = new PinDigitWatcher(1, currentPinField, newPinField, pinChangeListener);
        final TextWatcher watcher2 = new PinDigitWatcher(2, newPinField, confirmPinField, pinChangeListener);
        final TextWatcher watcher3 = new PinDigitWatcher(3, confirmPinField, null, pinChangeListener);

        pinFields = new EditText[]{currentPinField, newPinField, confirmPinField};
        pinWatchers = new TextWatcher[]{watcher1, watcher2, watcher3};


        // Confirm button
        submitButton = (Button) view.findViewById(ViewIds.btnChangePin);
        PinInputHelper.setViewsEnabled(false, submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errMsg = null;
                if (currentPinField != null) {
                    currentPinField.getEditableText().getChars(0, currentPinField.getEditableText().length(), oldPinChars, 0);

                    if (DrabedorHelper.countFilledChars(oldPinChars) != 4) {
                        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title), getString(StringResourceIds.branotia_msg_toast, displayName), null, true, null);
                        currentPinField.setText("", TextView.BufferType.EDITABLE);
                        return;
                    }
                }

                if (newPinField != null && confirmPinField != null) {
                    newPinField.getEditableText().getChars(0, newPinField.getEditableText().length(), newPinChars, 0);
                    confirmPinField.getEditableText().getChars(0, confirmPinField.getEditableText().length(), confirmPinChars, 0);
                    if (DrabedorHelper.equalPins(newPinChars, confirmPinChars)
                            && DrabedorHelper.countFilledChars(newPinChars) == 4) {
                        if (DrabedorHelper.equalPins(newPinChars, oldPinChars)) {
                            Log.i(TAG, "ChangePinFragment.getPin() — Old Pin and new Pin cannot be same");
                            errMsg = getString(StringResourceIds.branotia_Pin_Err2);
                        }
                    } else {
                        Log.i(TAG, "ChangePinFragment.getPin() — Pins do not match");
                        errMsg = getString(StringResourceIds.branotia_Pin_Err1);
                    }
                    if (errMsg != null) {
                        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title), errMsg, null, true, null);
                        newPinField.setText("", TextView.BufferType.EDITABLE);
                        confirmPinField.setText("", TextView.BufferType.EDITABLE);
                        newPinField.requestFocus();
                        Arrays.fill(oldPinChars, '\0');
                        Arrays.fill(newPinChars, (char) 0);
                        Arrays.fill(confirmPinChars, (char) 0);
                        return;
                    }
                    showProgress(getString(StringResourceIds.branotia_progress_message_1));
                    // loader 8: change PIN
                    loaderManager.initLoader(8, null, loaderCallbacks).forceLoad();
                }
            }
        });
        currentPinField.requestFocus();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        currentPinField = newPinField = confirmPinField = null;
        pinFields = null;
        pinWatchers = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        DrabedorHelper.hideKeyboard(getActivity(), confirmPinField);
        PinInputHelper.setPinListeners(false, pinWatchers, pinFields, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        DrabedorHelper.hideKeyboard(getActivity(), confirmPinField);
        PinInputHelper.setPinListeners(true, pinWatchers, pinFields, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgress();
    }

    @Override
    public void handleError(int eventType, Object value) {
        switch (eventType) {
            case 100:
                // forgot PIN action: start loader 7
                showProgress(getString(StringResourceIds.branotia_progress_message_1));
                loaderManager.initLoader(7, null, loaderCallbacks).forceLoad();
                break;
            default:
                super.handleError(eventType, value);
                break;
        }
    }

    private void loadImage(String imageName, int reqCode) {
        imageRequestCode = reqCode;
        ImageRequest request = new ImageRequest<>(String.valueOf(confirmPinField
                .getId()), imageName, 0, 0, -1, 0, false, imageCallback,
                reqCode);
        startRequest(request, 1);
    }

    private final PinLoader.PinLoaderFactory<ValueHolder> loaderFactory = new PinLoader.PinLoaderFactory<ValueHolder>() {
        @Override
        public ValueHolder create(Context context, int id, Bundle args) {
            switch (id) {
                case 7:
                    Log.i(TAG, "loadInBackground FORGOT_PIN");
                    return apiClient.forgotPin(serverUrl, sessionId, customerId, transactionId, accessToken);
                case 8:
                    Log.i(TAG, "loadInBackground CHANGE_PIN");

                    JSONObject payload = PayloadBuilder.buildBasicPayload(getActivity(), prefs, null, sessionId, transactionId, screenName, null, FingerprintKeyStore.getAllStatuses(getActivity(), prefs));
                    try {
                        payload.put("customer_pin", "");
                        payload.put("operation", "pin-change");
                    } catch (JSONException e) {
                        DrabedorHelper.logException(TAG, e);
                    }

                    return apiClient.verifyPin(serverUrl, payload, oldPinChars, newPinChars, customerId, accessToken);
                default:
                    return null;
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<ValueHolder> loaderCallbacks = new LoaderManager.LoaderCallbacks<ValueHolder>() {

        @Override
        public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
            return new PinLoader<>(getActivity(), id, args, loaderFactory);
        }

        @Override
        public void onLoadFinished(Loader<ValueHolder> loader, ValueHolder valueHolder) {
            hideProgress();
            if(getActivity() == null)
            return;
            int loaderId = loader.getId();
            loaderManager.destroyLoader(loaderId);
            int statusCode = -1;
            int error_code = -1;
            ErrorInfo err = null;
            if (valueHolder != null) {
                statusCode = valueHolder.getKind();
                err = valueHolder.getError();
                if (err != null) {
                    error_code = err.getErrorCode();
                }
            }

            DrabedorHelper.hideKeyboard(getActivity(), confirmPinField);

            // no result or a failure status
            if (statusCode == -1 ||
                    statusCode == 5 ||
                    statusCode == 4 ||
                    statusCode == 2 ||
                    statusCode == 3) {
                Arrays.fill(oldPinChars, '\0');
                Arrays.fill(newPinChars, (char) 0);
                Arrays.fill(confirmPinChars, (char) 0);

                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        getString(StringResourceIds.branotia_try_again),
                        null, true, 1);
                return;
            }

            switch (loaderId) {
                case 8:
                    Log.i(TAG, "in onLoadFinished() CHANGE_PIN STATUS : " + statusCode);
                    Arrays.fill(oldPinChars, '\0');
                    Arrays.fill(newPinChars, (char) 0);
                    Arrays.fill(confirmPinChars, (char) 0);

                    if (statusCode == 0) {
                        CallbackManager.getInstance().sendStatusToSecondary(sessionId, "SUCCESS", null, 0, null);
                        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_success), getString(StringResourceIds.branotia_confirm_change, displayName), resultListener, true, 2);
                    } else if (statusCode == 1) {
                        currentPinField.setText("");
                        currentPinField.requestFocus();
                        if (error_code != -1) {
                            if (error_code == 2518 ||
                                    error_code == 2519 ||
                                    error_code == 2521
                                    ) {

                                String msg = "";
                                if (error_code == 2518) {
                                    msg = getString(StringResourceIds.branotia_err_2518);
                                } else if (error_code == 2519) {
                                    msg = getString(StringResourceIds.branotia_err_2519_change);
                                } else {
                                    msg = attemptsLeftText(err.getSubErrorCode());
                                }

                                newPinField.setText("");
                                confirmPinField.setText("");
                                DialogHelper.showMessageDialogCancelable(getActivity(),
                                        getString(StringResourceIds.branotia_alert_title),
                                        msg,
                                        null, true, null);
                            } else
                                showServerErrorDialog(error_code, false);
                        }
                    }
                    break;
                case 7:
                    onForgotPinStatus(statusCode, error_code, TAG);
                    break;
            }
        }

        public void onLoaderReset(Loader<ValueHolder> loader) {
        }
    };

    private final PinDigitWatcher.DigitListener pinChangeListener = new PinDigitWatcher.DigitListener() {
        @Override
        public void onDigitsChanged(final int which, final char[] value) {
            if (which == 2 || which == 3) {
                if (which == 3 && DrabedorHelper.isPinFilled(value) && value.length == 4) {
                    DrabedorHelper.hideKeyboard(getActivity(), confirmPinField);
                }

                if (confirmPinField != null && newPinField != null) {
                    final char[] firstPin = new char[4];
                    final char[] secondPin = new char[4];
                    newPinField.getEditableText().getChars(0,
                            newPinField.getEditableText().length(), firstPin, 0);
                    confirmPinField.getEditableText().getChars(0,
                            confirmPinField.getEditableText().length(),
                            secondPin, 0);

                    final boolean enable = DrabedorHelper.countFilledChars(firstPin) > 0
                            || DrabedorHelper.countFilledChars(secondPin) > 0;
                    PinInputHelper.setViewsEnabled(enable, submitButton);
                    if (DrabedorHelper.equalPins(firstPin,
                            secondPin)) {
                        // request code 1: pins match
                        loadImage("mk_check.png", 1);
                    } else {
                        if (DrabedorHelper.countFilledChars(firstPin) == 4
                                && DrabedorHelper.countFilledChars(secondPin) == 4){
                            // request code 2: pins differ
                            loadImage("mk_wrong.png", 2);
                        }else {
                            imageRequestCode = -1;
                            PinInputHelper.setDrawableEnd(confirmPinField, null);
                        }
                    }
                    Arrays.fill(secondPin, (char) 0);
                    Arrays.fill(firstPin, (char) 0);
                }
            }
        }
    };

    // Shows the loaded image only for the latest image request
    private final ImageRequest.Callback imageCallback = new ImageRequest.Callback() {
        @Override
        public Object onResult(int requestCode, Object image) {
            if (requestCode == imageRequestCode && confirmPinField != null) {
                PinInputHelper.setDrawableEnd(confirmPinField, (Drawable) image);
            }
            return null;
        }
    };
}
