package com.drabedor.android.twofa;

/**
 * Layout ids of the SDK screens.
 */
public final class LayoutIds {
    public static final int mk_activity_sdk = R.layout.mk_activity_sdk;
    public static final int mk_fragment_change_pin = R.layout.mk_fragment_change_pin;
    public static final int mk_fragment_enable_disable_fingerprint = R.layout.mk_fragment_enable_disable_fingerprint;
    public static final int mk_fingerprint_dialog_container = R.layout.mk_fingerprint_dialog_container;
    public static final int mk_fragment_verify_otp = R.layout.mk_fragment_verify_otp;
    public static final int mk_fragment_create_pin = R.layout.mk_fragment_create_pin;
    public static final int mk_fragment_auth_pay = R.layout.mk_fragment_auth_pay;
}
