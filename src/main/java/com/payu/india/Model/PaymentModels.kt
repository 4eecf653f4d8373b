package com.payu.india.Model

/** A payment product (bank, wallet, ...) of the merchant, by its code. */
class PaymentProductDetails(var code: String? = null)

/** A payment option as the server lists it, with its state (a PaymentState name). */
class PaymentOption(var state: String? = null)
