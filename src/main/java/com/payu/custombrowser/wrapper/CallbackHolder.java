package com.payu.custombrowser.wrapper;

import com.payu.custombrowser.PayUCustomBrowserCallback;

/**
 * Parent class for holding a callback.
 * Holds the PayUCustomBrowserCallback callback instance.
 */
@SuppressWarnings("WeakerAccess")
public abstract class CallbackHolder {

    public PayUCustomBrowserCallback callback;

}
