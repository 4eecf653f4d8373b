package com.payu.threedsbase.interfaces.listeners

import java.util.HashMap

/** Receives the answers of the 3DS server's requests. */
interface ApiResponseListener {
    fun initiateRequest(header: HashMap<String, String>, listener: RequestListener?)
    fun onSuccess(responseInfo: Any?)
    fun handleError(errorCode: Int, errorMessage: String)
}

/** Handed to the merchant with a request it is asked to initiate. */
interface RequestListener

interface ErrorListener {
    fun onError(errorMessage: String)
}

/** The merchant's listener of a 3DS2 payment's result. */
interface PaymentListener {
    fun initiateRequest(header: HashMap<String, String>, listener: RequestListener?)
    fun onPaymentSuccess(response: Any?)
    fun onPaymentFailure(response: Any?)
    fun onPaymentCancel(isUserCancelled: Boolean)
    fun onError(errorCode: Int, errorMessage: String?)
}
