package com.payu.socketverification.socket;

/**
 * Parent of the handlers that follow a UPI payment's status; told when the payer cancels.
 */
public abstract class SocketHandler {

    public void onTranscationCancelled() {
    }
}
