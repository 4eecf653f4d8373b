package com.payu.custombrowser;

/**
 * Callback of the custom browser to the merchant app; held by {@link com.payu.custombrowser.wrapper.CallbackHolder}.
 */
public abstract class PayUCustomBrowserCallback {
}
