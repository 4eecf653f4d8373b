package com.payu.threeDS2.config

object SdkConstants {
    /** Client name the 3DS2 SDK licence is issued to. */
    const val PAY_U = "Pay U"
}
