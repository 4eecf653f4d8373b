package com.payu.paymentparamhelper.threeDS2Params

class SdkInfo {
    var sdkEncData: String? = null
    var sdkAppId: String? = null
    var sdkReferenceNumber: String? = null
    var sdkTransId: String? = null
    var sdkMaxTimeout: String? = null
    var sdkEphemPubKey: SdkEphemPubKey? = null
    var deviceRenderOptions: DeviceRenderOptions? = null
}

class SdkEphemPubKey {
    var crv: String? = null
    var kty: String? = null
    var x: String? = null
    var y: String? = null
}

class DeviceRenderOptions {
    var sdkInterface: String? = null
    var sdkUiType: List<String>? = null
}
