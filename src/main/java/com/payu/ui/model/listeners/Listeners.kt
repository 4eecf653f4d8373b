package com.payu.ui.model.listeners

import android.view.View
import com.payu.base.models.PaymentModel
import com.payu.ui.model.models.VerificationResult

/** The merchant's side of the checkout: gets the option the user chose, filled, for payment. */
interface CheckoutListener {
    fun onPaymentProceed(paymentModel: PaymentModel)
}

/** Verifies the input of a payment option sheet (VPA, phone) and reports to the sheet. */
interface BottomSheetVerificationListener {
    fun onClick(v: View?, listener: VerificationResultListener)
}

interface VerificationResultListener {
    fun onResult(result: VerificationResult)
}
