package com.payu.threeDS2.utils

import android.app.Activity
import android.util.Log

/** Logs the SDK's events (Kotlin callers use [instance], Java callers [Companion]). */
class SdkLogger {

    fun logEvent(activity: Activity?, key: String, value: String) = Companion.logEvent(activity, key, value)

    fun logEventWithDuration(activity: Activity?, key: String, value: String, duration: Long) =
        Companion.logEvent(activity, key, "$value (${duration} ms)")

    companion object {
        @JvmField
        val instance = SdkLogger()

        fun logEvent(activity: Activity?, key: String, value: String) {
            Log.d("ThreeDS", "${activity?.localClassName ?: "-"} $key: $value")
        }
    }
}
