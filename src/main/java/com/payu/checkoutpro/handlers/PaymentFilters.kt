/*
 * Holds two payment filters: one prunes product details in place by code, the other checks an
 * option's state against three accepted names.
 */
package com.payu.checkoutpro.handlers

import com.payu.base.models.PaymentState
import com.payu.india.Model.PaymentOption
import com.payu.india.Model.PaymentProductDetails

object PaymentFilters {

    fun retainByCodes(list: ArrayList<*>, keepList: Array<String>) {
        if (list.isNotEmpty()) {
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                // The cast applies to each element, so any element that is not
                // PaymentProductDetails throws ClassCastException.
                if (!keepList.contains((iterator.next() as PaymentProductDetails).code)) iterator.remove()
            }
        }
    }

    fun isSupportedState(option: PaymentOption): Boolean =
        arrayOf<String>(
            PaymentState.Default.name,
            PaymentState.INTENT.name,
            PaymentState.VPAEligibility.name
        ).contains(option.state)
}
