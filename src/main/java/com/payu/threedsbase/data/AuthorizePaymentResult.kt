package com.payu.threedsbase.data

/** Validation result of an authorize payment request; error code 0 when valid. */
class AuthorizePaymentResult {
    var errorCode: Int = 0
    var errorMessage: String? = null
}
