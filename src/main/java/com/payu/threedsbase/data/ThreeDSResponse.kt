package com.payu.threedsbase.data

/** Result of an SDK call: status 0 with its data, or 1 with a message. */
class ThreeDSResponse(private val statusCode: Int, private val message: String?, private val data: Any?) {
    fun statusCode() = statusCode
    fun message() = message
    fun data() = data
}
