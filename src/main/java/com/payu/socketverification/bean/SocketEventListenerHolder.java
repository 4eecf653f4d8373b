package com.payu.socketverification.bean;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

public enum SocketEventListenerHolder {
    SINGLETON;

    public PayUSocketEventListener socketEventListener;
}
