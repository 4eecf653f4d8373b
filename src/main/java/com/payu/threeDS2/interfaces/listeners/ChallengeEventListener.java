package com.payu.threeDS2.interfaces.listeners;

/**
 * Receives the outcome of a request: either a response or an error,
 * together with the time stamp of the request.
 */

public interface ChallengeEventListener {

    void onResponseReceived(Object uiEvent, long reqTimeStamp);
    void onError(int errorCode, String errorMsg, long reqTimeStamp);
}
