package com.payu.socketverification.interfaces;

public interface PayUSocketEventListener {

    void transactionCancelled();

    void errorReceived(int errorCode, String errorMessage);
}
