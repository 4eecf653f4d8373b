package com.payu.threeDS2.utils

import android.app.Activity
import android.util.Log

/** Tracks the SDK's analytics events. */
class EventTracker {

    fun trackEvent(activity: Activity?, event: String, value: String) {
        Log.i("ThreeDS", "event ${activity?.packageName ?: "-"} $event=$value")
    }

    companion object {
        @JvmField
        val instance = EventTracker()
    }
}
