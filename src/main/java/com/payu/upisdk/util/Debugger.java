package com.payu.upisdk.util;

import android.util.Log;

public final class Debugger {

    private Debugger() {
    }

    public static void log(String message) {
        Log.d("PAYU_UPI", message);
    }
}
