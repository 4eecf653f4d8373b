package com.payu.threedsbase.data

import com.payu.threedsbase.enums.PriorityLevel

/** A warning of the 3DS2 SDK: id, message and severity. */
data class Param(val key: String, val value: String, val priority: PriorityLevel)

typealias SdkWarning = Param
