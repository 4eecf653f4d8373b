package com.payu.ui.model.utils

import android.content.Context
import android.util.Log
import com.payu.base.models.PaymentType
import org.json.JSONObject

/** Logs the checkout's events (tile views and proceeds) for the analytics and Kibana streams. */
object AnalyticsUtils {

    fun getCTANameValueForPaymentType(paymentType: PaymentType): String? = when (paymentType) {
        PaymentType.CARD -> "Cards"
        PaymentType.NB -> "Net Banking"
        PaymentType.UPI -> "UPI"
        PaymentType.WALLET -> "Wallets"
        PaymentType.EMI -> "EMI"
        PaymentType.BNPL -> "Pay Later"
        PaymentType.ENACH -> "eNACH"
    }

    fun logTilesData(context: Context, ctaName: String, event: String, screenName: String?, position: Int) {
        log(context, "PayUAnalytics", ctaName, event, screenName, position)
    }

    fun logTilesDataForKibana(context: Context, ctaName: String, event: String, position: Int, screenName: String?) {
        log(context, "PayUKibana", ctaName, event, screenName, position)
    }

    private fun log(context: Context, stream: String, ctaName: String, event: String, screenName: String?, position: Int) {
        val data = JSONObject().put("event", event).put("cta_name", ctaName).put("cta_page", screenName)
            .put("position", position + 1).put("package", context.packageName)
        Log.i(stream, data.toString())
    }
}
