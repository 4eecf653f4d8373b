package com.payu.ui.model.utils

import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType

object Utils {

    fun isValidNumberFormat(value: String?): Boolean = !value.isNullOrEmpty() && value.all { it in '0'..'9' }

    fun isEnachPayment(paymentType: PaymentType?): Boolean = paymentType == PaymentType.ENACH

    fun getPaymentModel(paymentOption: PaymentOption, paymentFlowState: PaymentFlowState?): PaymentModel =
        PaymentModel(paymentOption, paymentFlowState)
}
