package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {

    // The response body, or the error text, of a request of the given web service type
    void onPayuNetworkAsyncTaskResponse(String result, String webServiceType);
}
