package com.payu.threedsbase.data.apiResponse

class InitiatePaymentResponse(private val authenticationType: String?, private val challengeUrl: String?) {
    fun authenticationType() = authenticationType
    fun challengeUrl() = challengeUrl
}
