package com.payu.threedsbase.data

/**
 * Device details of a 3DS2 transaction (the pArq): what the SDK collected and encrypted for the
 * directory server, and the SDK's ephemeral public key.
 */
data class EncryptionData(
    val sdkAppId: String?,
    val sdkEncData: String?,
    val crv: String?,
    val kty: String?,
    val x: String?,
    val y: String?,
    val sdkTransId: String?,
    val sdkReferenceNumber: String?
)

typealias DeviceDetails = EncryptionData

typealias PArqResponse = EncryptionData
