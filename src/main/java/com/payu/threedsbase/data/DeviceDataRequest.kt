package com.payu.threedsbase.data

import com.payu.threedsbase.enums.CardScheme

/** What device data is collected for: the card's scheme and the 3DS version. */
class DeviceDataRequest(var cardScheme: CardScheme?, var threeDSVersion: String?)

typealias RequestParams = DeviceDataRequest
