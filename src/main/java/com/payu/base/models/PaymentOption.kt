package com.payu.base.models

import java.io.Serializable

/** A payment option the checkout offers; the subclasses add what their mode needs. */
open class PaymentOption : Serializable {
    var bankName: String? = null
    var isBankDown: Boolean = false
    var otherParams: HashMap<String, String>? = null
    var paymentType: PaymentType? = null
    var additionalCharge: Double? = null
    var gst: Double? = null
    var imageURL: String? = null
    var category: String? = null
}

class UPIOption : PaymentOption() {
    var vpa: String? = null
}

class BnplOption : PaymentOption() {
    var phoneNumber: String? = null
    var isEligible: Boolean = false
}

class SavedCardOption : PaymentOption() {
    var cardNumber: String? = null
    var cardBinInfo: CardBinInfo? = null
    var cardToken: String? = null
    var tokenTxn: Boolean? = null
    var userCredential: String? = null
}

data class CardBinInfo(var cardType: CardType? = null, var cardScheme: CardScheme? = null) : Serializable

enum class CardType { CC, DC }

enum class CardScheme { VISA, MASTERCARD, MAESTRO, AMEX, RUPAY, DINERS, JCB, UNKNOWN }

enum class PaymentType { CARD, NB, UPI, WALLET, EMI, BNPL, ENACH }

enum class PaymentState { Default, INTENT, VPAEligibility }
