package com.payu.threeDS2.network;

import com.payu.paymentparamhelper.PaymentParams;
import com.payu.threeDS2.utils.SdkLogger;
import com.payu.threedsbase.data.AuthorizePaymentResult;


/**
 * Validates the payment parameters of an authorize payment request.
 */

public final class PaymentValidator {

    public final ThreeDSDataSource config;

    public PaymentValidator(ThreeDSDataSource config) {
        this.config = config;
    }

    /**
     * Validates payment parameters before proceeding with the ThreeDS2 flow.
     * Logs errors using {@link SdkLogger} if validation fails.
     *
     * @param pPaymentHelper Contains payment details like amount, merchant key, and transaction ID.
     * @return {@link AuthorizePaymentResult} containing the validation result.
     */
    public AuthorizePaymentResult validateAuthorizePayment(PaymentParams pPaymentHelper) {
        AuthorizePaymentResult pAuthorizePaymentResult = new AuthorizePaymentResult();

        // Validate amount
        try {
            if (pPaymentHelper.getAmount() != null && !pPaymentHelper.getAmount().isEmpty()) {
                Double.parseDouble(pPaymentHelper.getAmount());
            }
        } catch (NumberFormatException | NullPointerException e) {
            SdkLogger.Companion.logEvent(config.activity, "Authorize Payment API", "Authorize Payment Validation Amount should be a Double value example 5.00");
            pAuthorizePaymentResult.setErrorCode(103);
            pAuthorizePaymentResult.setErrorMessage("Amount should be a Double value example 5.00");
        }

        // Validate merchant key
        if (pPaymentHelper.getKey() == null || pPaymentHelper.getKey().isEmpty()) {
            SdkLogger.Companion.logEvent(config.activity, "Authorize Payment API", "Authorize Payment Validation Merchant key cannot be null or empty");
            pAuthorizePaymentResult.setErrorCode(102);
            pAuthorizePaymentResult.setErrorMessage("Merchant key cannot be null or empty");
        }
        // Validate transaction ID
        else if (pPaymentHelper.getTxnId() == null || pPaymentHelper.getTxnId().isEmpty()) {
            SdkLogger.Companion.logEvent(config.activity, "Authorize Payment API", "Authorize Payment Validation Transaction id cannot be null or empty");
            pAuthorizePaymentResult.setErrorCode(104);
            pAuthorizePaymentResult.setErrorMessage("Transaction id cannot be null or empty");
        }

        return pAuthorizePaymentResult;
    }
}
