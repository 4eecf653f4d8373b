package com.payu.crashlogger

import android.util.Log

object CrashLogger {
    fun log(message: String) {
        Log.d("PAYU_CRASH_LOGGER", message)
    }
}
