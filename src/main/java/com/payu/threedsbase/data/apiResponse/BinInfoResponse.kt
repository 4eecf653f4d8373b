package com.payu.threedsbase.data.apiResponse

class BinInfoResponse(private val cardScheme: String?, private val threeDsVersion: String?) {
    fun cardScheme() = cardScheme
    fun threeDsVersion() = threeDsVersion
}
