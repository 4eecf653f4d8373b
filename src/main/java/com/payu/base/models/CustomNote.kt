package com.payu.base.models

/** A merchant's note shown on the payment modes of its categories. */
data class CustomNote(val customNote: String, val customNoteCategory: ArrayList<PaymentType>)
