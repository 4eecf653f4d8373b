package com.payu.threeDS2.config

/**
 * Merchant settings for the 3DS2 SDK: environment, challenge timeout in minutes and the merchant.
 */
class ThreeDSConfig(
    val environment: String,
    val timeout: Int,
    val merchantName: String,
    val merchantId: String
) {
    /** Throws IllegalArgumentException when a setting cannot be used. */
    fun validate() {
        require(environment.isNotBlank()) { "Environment cannot be empty" }
        require(timeout >= 5) { "Timeout should be at least 5 minutes" }
        require(merchantName.isNotBlank()) { "Merchant name cannot be empty" }
        require(merchantId.isNotBlank()) { "Merchant id cannot be empty" }
    }
}
