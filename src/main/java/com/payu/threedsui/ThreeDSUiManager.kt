package com.payu.threedsui

import com.payu.threedsbase.interfaces.listeners.PaymentListener

/** The UI's settings and the payment callback (the merchant's listener, see [ThreeDsUi]). */
object ThreeDSUiManager {

    /** How long the payment page's result is shown before it is delivered. */
    class TimeoutConfig(var timeoutMillis: Long = 3000L)

    class Config(var timeoutConfig: TimeoutConfig = TimeoutConfig())

    var config = Config()

    val paymentCallback: PaymentListener?
        get() = ThreeDsUi.paymentListener()
}
