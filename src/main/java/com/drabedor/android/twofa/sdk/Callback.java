package com.drabedor.android.twofa.sdk;

/**
 * The merchant app's receiver of SDK results (type 1 status) and events (type 2).
 */
public interface Callback {
    void onMessage(DrabedorMessage message);
}
