package branotia;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorHintedImageButton;
import com.drabedor.android.twofa.model.DrabedorTextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;

public abstract class PaymentFragment extends BaseFragment {

    public DrabedorTextView balanceText;
    public boolean resultReceived = false;
    public double balanceAmount = 0.0;
    public CurrencyCode currencyCode = AppConfig.defaultCurrency;
    public int currencyExponent = 2;

    public static String formatAmount(final long paisa, final int exponent, final CurrencyCode currencyCode) {
        final double decimal = paisa / Math.pow(10, exponent);
        return Html.fromHtml(Currency.getInstance(currencyCode.name()).getSymbol(AppConfig.defaultLocale) +
                " " + String.format("%." + exponent + "f", decimal)).toString();
    }

    /** The screen was opened without prefs, session or session id: the payment ends FAILED 6502. */
    protected void failMissingState() {
        SessionInfo sessionInfo = DrabedorHelper.createDisabledResponse(isNetBanking, isLoginFlow, ErrorCode.UNKNOWN_ERROR, getString(StringResourceIds.branotia_failed_retry));
        if (session != null) {
            DrabedorHelper.dispatchRequest(session.getResultCallback(), sessionInfo, session.isMessageMode(), session.getMessageCode());
        }
        CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId, "FAILED", "SDK", 6502,
                getString(StringResourceIds.branotia_payment_failed));
    }

    public void bindView(final View layout, final String screenTitle, final String screenID) {
        this.screenName = screenID;
        bindLockIcon(layout);
        setToolbarTitle(layout, screenTitle);
        bindCloseButton(layout);
        bindPaymentDetails(layout);
        bindBalanceView(layout);
        setupViews(layout);
    }

    public final void bindBalanceView(View layout) {
        balanceText = layout.findViewById(ViewIds.txtBalance);
        balanceText.setText(Html.fromHtml(getString(StringResourceIds.branotia_no_balance)));
        balanceText.setVisibility(isNetBanking ? View.VISIBLE : View.GONE);
    }

    public final void bindCloseButton(View layout) {
        Button closeButton = layout.findViewById(ViewIds.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onEvent(1258, new String[]{screenName, "SCREEN_CLOSED_EVENT"});
                }
            }
        });
    }

    public final void bindLockIcon(final View layout) {
        final DrabedorHintedImageButton lockIcon = layout.findViewById(ViewIds.imgLock);
        if (lockIcon != null) {
            lockIcon.setVisibility(View.VISIBLE);
            loadImage(lockIcon, "mk_lock.png", 0);
        }
    }

    public final void bindPaymentDetails(final View layout) {
        if (session != null) {
            final ImageView bankImage = layout.findViewById(ViewIds.imgBank);
            String bankCode = session.getBankCode().name().toLowerCase();
            if (bankCode.startsWith("test_bank")) {
                //strip any digits from test bank names
                bankCode = bankCode.replaceAll("[0-9]+", "");
            }
            loadImage(bankImage, bankCode, 1);

            final DrabedorTextView ccText = layout.findViewById(ViewIds.txtCreditCard);
            ccText.setText(session.getAccountAlias());

            final DrabedorTextView txnAmount = layout.findViewById(ViewIds.txtAmount);
            txnAmount.setText(getString(StringResourceIds.branotia_txn_amount,
                    formatAmount(session.getAmount(), session.getCurrencyExponent(), session.getCurrency())));

            if (isNetBanking) {
                final DrabedorTextView bankName = layout.findViewById(ViewIds.txtBankName);
                bankName.setText(session.getReference());
                bankName.setVisibility(View.VISIBLE);
            } else {
                final ImageView method = layout.findViewById(ViewIds.imgCard);
                loadImage(method, session.getCardNetwork().name().toLowerCase(), 1);
                method.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateBalance(final Map<String, String> keyMap) {
        if (keyMap != null) {
            currencyCode = AppConfig.defaultCurrency;
            String currencyVal = keyMap.get("currency_code");
            if (DrabedorHelper.isNotEmpty(currencyVal)) {
                currencyCode = CurrencyCode.fromCode(Integer.parseInt(currencyVal));
            }
            currencyExponent = 2;
            currencyVal = keyMap.get("currency_exponent");
            if (DrabedorHelper.isNotEmpty(currencyVal)) {
                currencyExponent = Integer.parseInt(currencyVal);
            }
            long balanceDouble = 0;
            final String val = keyMap.get("amount");
            if (DrabedorHelper.isNotEmpty(val)) {
                balanceDouble = Long.parseLong(val.trim());
            }

            balanceText.setText(getString(StringResourceIds.branotia_balance,
                    formatAmount(balanceDouble, currencyExponent, currencyCode)));
            balanceAmount = balanceDouble / Math.pow(10, currencyExponent);
        } else {
            balanceText.setText(Html.fromHtml(getString(StringResourceIds.branotia_no_balance)));
        }
    }

    public void handleRedirect(final Map<String, String> responseData, final String tag, final String caller) {
        if (responseData != null) {
            final String redirectUrl = responseData.get("redirect_url");
            final boolean isPost = Boolean.parseBoolean(responseData.get("is_post_redirect_url"));
            Log.i(tag, "Loading redirectURL:" + redirectUrl);
            final boolean loadRedirectUrl = responseData.get("load_redirect_url") != null
                    ? Boolean.parseBoolean(responseData.get("load_redirect_url")) : true;
            if ((session.getPaymentMode() == PaymentMode.CREDIT || session.getPaymentMode() == PaymentMode.DEBIT)
                    && !loadRedirectUrl) {
                //card payments without redirect finish with the auth id only
                final String authId = responseData.get("auth_id");
                SessionInfo sInfo = new SessionInfo(AuthAction.DRABEDOR_AUTH, authId, session.getPaymentData());
                DrabedorHelper.dispatchRequest(session.getResultCallback(), sInfo, session.isMessageMode(), session.getMessageCode());
                CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId,
                        "SUCCESS", null, 0, null);
                return;
            }
            int code = 0;
            if (responseData.containsKey("code")) {
                final String codeVal = responseData.get("code");
                if (DrabedorHelper.isNotEmpty(codeVal)) {
                    code = Integer.parseInt(codeVal);
                }
                ArrayList list = new ArrayList<>();
                list.add(code);
                list.add(redirectUrl);
                list.add(isPost);
                list.add(responseData.get("redirect_url_request_body"));
                if (code == 1001) {
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            getString(StringResourceIds.branotia_err_bank_1001), resultListener, true, list);
                    return;
                }
                if (code == 2003 || code == 1100) {
                    String errorMessage = code == 2003 ? getString(StringResourceIds.branotia_err_2003)
                            : getString(StringResourceIds.branotia_err_1100);
                    DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                            errorMessage, resultListener, true, list);
                    return;
                }
            }
            final String customMsg = responseData.get("custom_msg");
            if (DrabedorHelper.isBlank(redirectUrl)) {
                ArrayList list = new ArrayList<>();
                list.add(8000);
                list.add(code);
                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        !DrabedorHelper.isNotEmpty(customMsg) ? getString(StringResourceIds.branotia_failed_retry) : customMsg,
                        resultListener, true, list);
                return;
            }
            if (DrabedorHelper.isNotEmpty(customMsg)) {
                final int resultCode = code;
                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        customMsg, new ResultListener() {
                            @Override
                            public void onResult(int interactionType, Object input) {
                                notifyPaymentResult(resultCode, isPost, redirectUrl,
                                        responseData.get("redirect_url_request_body"));
                            }
                        }, true, null);
            } else {
                notifyPaymentResult(code, isPost, redirectUrl, responseData.get("redirect_url_request_body"));
            }
        }
    }

    @Override
    public Object onResult(final int message, final Object data) {
        if (message == 1260) {
            resultReceived = true;
        } else {
            return super.onResult(message, data);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (session != null) {
            this.isNetBanking = PaymentMode.NET_BANKING == session.getPaymentMode();
            this.isLoginFlow = "login".equalsIgnoreCase(session.getFlowType());
            this.allowRetry = !isNetBanking || !isLoginFlow;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        balanceText = null;
    }

    @Override
    public void handleError(final int interactionType, final Object input) {
        if (input == null || getActivity() == null) {
            //server error codes that carry no data
            if (interactionType == 2512) {
                SessionInfo sInfo = DrabedorHelper.createDisabledResponse(isNetBanking, isLoginFlow, ErrorCode.PAYMENT_TIMESTAMP_OLD, getString(StringResourceIds.branotia_timestamp_old));
                DrabedorHelper.dispatchRequest(session.getResultCallback(), sInfo, session.isMessageMode(), session.getMessageCode());
                CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId,
                        "FAILED", "SERVER", 6513,
                        getString(StringResourceIds.branotia_payment_failed));
            } else if (interactionType == 2520) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.PAYMENT_TIMEOUT, getString(StringResourceIds.branotia_payment_timeout));
                DrabedorHelper.dispatchRequest(session.getResultCallback(), sInfo, session.isMessageMode(), session.getMessageCode());
                DrabedorHelper.finishWithEvent(getActivity(), sessionId, allowRetry,
                        "TIMEOUT", "SERVER", 6002,
                        getString(StringResourceIds.branotia_payment_timeout));
            } else if (interactionType == 2524) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.VERIFICATION_ATTEMPTS_EXCEEDED, getString(StringResourceIds.branotia_verification_exceeded));
                DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, false, true,
                        "FAILED", "SERVER", 6521,
                        getString(StringResourceIds.branotia_payment_failed));
            } else if (interactionType == 2600) {
                submitFailure(-1, null, false, null, DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.UNKNOWN_ERROR, getString(StringResourceIds.branotia_internal_server_error)));
            } else if (interactionType == 2506) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.SETUP_CODE_TIMEOUT, getString(StringResourceIds.branotia_set_up_code_timeout));
                DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, false, true,
                        "FAILED", "SERVER", 6514,
                        sInfo.getMessage());
            } else if (interactionType == 2515) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.OTP_EXCEEDED, getString(StringResourceIds.branotia_otp_exceeded));
                DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, false, true,
                        "FAILED", "SERVER", 6515,
                        sInfo.getMessage());
            } else if (interactionType == 2516) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.RESEND_EXCEEDED, getString(StringResourceIds.branotia_resend_exceeded));
                DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, false, true,
                        "FAILED", "SERVER", 6516,
                        getString(StringResourceIds.branotia_payment_failed));
            } else if (interactionType == 2502 || interactionType == 2507) {
                SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.PAYPIN_SETUP_FAILED, getString(StringResourceIds.branotia_pay_pin_setup_failed));
                DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, false, true,
                        "FAILED", "SERVER", 6517,
                        getString(StringResourceIds.branotia_payment_failed));
            } else {
                super.handleError(interactionType, input);
            }
            return;
        }
        ArrayList list = (ArrayList) input;
        if (interactionType == 1001) {
            String redirectUrl = null;
            String requestBody = "";
            boolean isPost = false;
            if (list.size() > 0) {
                if (list.get(0) != null) {
                    redirectUrl = list.get(0).toString();
                }
                isPost = Boolean.parseBoolean(list.get(1).toString());
                if (isPost) {
                    requestBody = list.get(2).toString();
                }
            }
            if (DrabedorHelper.isNotEmpty(redirectUrl)) {
                notifyPaymentResult(interactionType, isPost, redirectUrl, requestBody);
            } else {
                showInsufficientBalance(true);
            }
        } else if (interactionType == 8000) {
            String errorMessage = getString(StringResourceIds.branotia_failed_retry);
            String errorCode = "";
            if (list.size() > 0) {
                if (list.get(0) != null) {
                    errorCode = list.get(0).toString();
                }
                if (!DrabedorHelper.isBlank(errorCode)) {
                    errorMessage += " (Error Code: " + errorCode + ")";
                }
            }
            DrabedorHelper.logByLevel(Log.ERROR, "Payment Error", errorMessage);
            SessionInfo sInfo = DrabedorHelper.createDisabledResponse(isNetBanking, isLoginFlow, ErrorCode.UNKNOWN_ERROR, errorMessage);
            DrabedorHelper.dispatchRequest(session.getResultCallback(), sInfo, session.isMessageMode(), session.getMessageCode());
            CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId,
                    "FAILED", "BANK", 6512,
                    getString(StringResourceIds.branotia_payment_failed));
        } else if (interactionType == 1100 || interactionType == 2003) {
            ErrorCode errorCode;
            String errorMessage;
            if (interactionType == 2003) {
                errorCode = ErrorCode.PHONE_HASH_MISMATCH;
                errorMessage = getActivity().getString(StringResourceIds.branotia_phone_hash_mismatch);
            } else {
                errorCode = ErrorCode.ACCOUNT_FLAGGED;
                errorMessage = getActivity().getString(StringResourceIds.branotia_account_flagged);
            }
            SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, errorCode, errorMessage);
            String requestBody = "";
            //send custom URL failure in-case phone hash is mismatched/account flagged
            boolean isPost = false;
            String redirectUrl = null;
            if (list.size() > 0) {
                if (list.get(0) != null) {
                    redirectUrl = list.get(0).toString();
                }
                isPost = Boolean.parseBoolean(list.get(1).toString());
                if (isPost) {
                    requestBody = list.get(2).toString();
                }
            }
            submitFailure(interactionType, redirectUrl, isPost, requestBody, sInfo);
        } else {
            super.handleError(interactionType, input);
        }
    }

    public final void submitFailure(int interactionType, String redirectUrl, boolean isPost, String requestBody, SessionInfo sInfo) {
        removeSavedNetBanking(prefs, session.getBankCode());
        if (DrabedorHelper.isBlank(redirectUrl)) {
            DrabedorHelper.dispatchRequest(session.getResultCallback(), sInfo, session.isMessageMode(), session.getMessageCode());
            DrabedorHelper.finishWithEvent(getActivity(), sessionId, allowRetry,
                    "FAILED", "BANK", 6520,
                    getString(StringResourceIds.branotia_payment_failed));
        } else {
            notifyPaymentResult(interactionType, isPost, redirectUrl, requestBody);
        }
    }

    public void showErrorDialog(final int message) {
        if (message == -1) {
            //nothing to show
        } else if (message == 2512) {
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_failed_retry), resultListener, true, message);
        } else if (message == 2520) {
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(isLoginFlow ? StringResourceIds.branotia_err_2520_01 : StringResourceIds.branotia_err_2520), resultListener, true, message);
        } else if (message == 2510) {
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    isNetBanking ? getString(StringResourceIds.branotia_err_2510_01) : getString(StringResourceIds.branotia_err_2510_02, DrabedorHelper.lastTwoChars(session.getCustomerPhone())), resultListener, true, message);
        } else if (message == 2509) {
            SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.PUBLIC_KEY_EXPIRED, getString(StringResourceIds.branotia_public_key_expired));
            DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, true, allowRetry,
                    "FAILED", "SERVER", 6511,
                    getString(StringResourceIds.branotia_payment_failed));
        } else if (message == 2508) {
            SessionInfo sInfo = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, ErrorCode.UNVERIFIED_CUSTOMER, getString(StringResourceIds.branotia_unverified_customer));
            DrabedorHelper.handleNewFlow(getActivity(), prefs, sessionId, session, sInfo, true, allowRetry,
                    "FAILED", "SERVER", 6510,
                    getString(StringResourceIds.branotia_payment_failed));
        } else if (message == 2600) {
            DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                    getString(StringResourceIds.branotia_try_again), resultListener, true, message);
        } else {
            showServerErrorDialog(message, isNetBanking);
        }
    }

    public final void notifyPaymentResult(int interactionType, boolean isPost, String redirectUrl, String requestBody) {
        if (isPost) {
            DrabedorHelper.dispatchMessage(redirectUrl, requestBody, session.isMessageMode(), session.getMessageCode());
        } else {
            DrabedorHelper.dispatchUrl(redirectUrl, session.isMessageMode(), session.getMessageCode());
        }
        if (interactionType == 0) {
            CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId,
                    "SUCCESS", null, 0, null);
        } else {
            CallbackManager.getInstance().sendToPrimaryAndFinish(getActivity(), sessionId,
                    "FAILED", "BANK", 6519,
                    getString(StringResourceIds.branotia_payment_failed));
        }
    }

    public void removeSavedNetBanking(final EncryptedPrefs prefs,
                                      final BankCode bankCode) {
        final String netBankingJson = prefs.getString("branotia_netbanking_details", "");
        if (DrabedorHelper.isNotEmpty(netBankingJson)) {
            final Map savedNB = JsonMapper.parseMap(netBankingJson);
            if (savedNB.containsKey(bankCode)) {
                savedNB.remove(bankCode);
                prefs.putString2("branotia_netbanking_details", JsonMapper.toJsonString(savedNB));
            }
        }
    }

    public void showInsufficientBalance(final boolean showBankDialog) {
        ErrorCode errCode = ErrorCode.NOT_ENOUGH_BALANCE;
        String errDesc = getString(StringResourceIds.branotia_not_enough_balance);
        if (isLoginFlow) {
            errCode = ErrorCode.CA_NOT_ENOUGH_BALANCE;
            errDesc = getString(StringResourceIds.branotia_ca_not_enough_balance);
        }
        final SessionInfo responseData = DrabedorHelper.createAuthResponse(isNetBanking, isLoginFlow, errCode, errDesc);
        DrabedorHelper.dispatchRequest(session.getResultCallback(), responseData, session.isMessageMode(), session.getMessageCode());
        DrabedorHelper.finishWithEvent(getActivity(), sessionId, allowRetry, "FAILED", showBankDialog ? "BANK" : "SDK", 6518,
                errDesc);
    }

    public boolean checkBalance() {
        if (currencyCode == session.getCurrency()) {
            double transactionAmount = session.getAmount() / Math.pow(10, session.getCurrencyExponent());
            if (balanceAmount > 0 && balanceAmount < transactionAmount && isNetBanking) {
                String description = isLoginFlow ? getString(StringResourceIds.branotia_less_bal_change_account) : getString(StringResourceIds.branotia_less_bal);
                DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                        description, new ResultListener() {
                            @Override
                            public void onResult(int interactionType, Object input) {
                                resetFlow();
                                showInsufficientBalance(false);
                            }
                        }, true, false);
                return false;
            }
        }

        return true;
    }
}
