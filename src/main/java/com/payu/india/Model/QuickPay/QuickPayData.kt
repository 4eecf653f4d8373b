package com.payu.india.Model.QuickPay

/** A saved (quick pay) instrument of the user: a card or a UPI id. */
class QuickPayData {
    /** "BANK-number", e.g. "HDFC-4012xxxxxxxx1881". */
    var bankAndNumber: String? = null
    var bankStatus: Boolean = false
    var cardType: String? = null
    var cardScheme: String? = null
    var token: String? = null
    var tokenTxn: Boolean? = null
    var userCredential: String? = null
}
