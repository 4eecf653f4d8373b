package com.payu.ui

import android.app.Activity
import android.content.Intent
import com.payu.ui.view.CheckoutActivity

/** Entry of the checkout screens: the merchant app hands its [ApiLayer] and the checkout opens. */
object SdkUiInitializer {

    var apiLayer: ApiLayer? = null

    fun startPayment(activity: Activity, apiLayer: ApiLayer) {
        this.apiLayer = apiLayer
        activity.startActivity(Intent(activity, CheckoutActivity::class.java))
    }
}
