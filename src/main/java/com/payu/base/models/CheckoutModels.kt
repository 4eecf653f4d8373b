package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable

/** An L1 tile of the checkout: a payment mode and its options. */
class PaymentMode(
    var name: String? = null,
    var type: PaymentType? = null,
    var optionDetail: ArrayList<PaymentOption>? = null,
    var l1OptionSubText: String? = null
)

/** Where a chosen option goes next: its account details screen, or payment. */
enum class PaymentFlowState { AccountDetails, Pay }

/** The option chosen for payment, handed between the screens and to the checkout flow. */
class PaymentModel(var paymentOption: PaymentOption?, var paymentFlowState: PaymentFlowState?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(paymentOption)
        dest.writeSerializable(paymentFlowState)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentModel> {
            override fun createFromParcel(source: Parcel) =
                PaymentModel(source.readSerializable() as PaymentOption?, source.readSerializable() as PaymentFlowState?)

            override fun newArray(size: Int): Array<PaymentModel?> = arrayOfNulls(size)
        }
    }
}

/** The answer of a back-end call (eligibility, IFSC look-up). */
class ApiResponse(
    var status: Boolean? = null,
    var errorMessage: String? = null,
    var successMessage: String? = null,
    var paymentOptionList: ArrayList<PaymentOption>? = null
)

/** An image to show: its URL, else a drawable resource; neither clears the view. */
class ImageDetails(val imageUrl: String? = null, val image: Int? = null)

class OfferInfo(var title: String?, var description: String?)

/** Checkout state shared by the screens: the offer applied to this payment, if any. */
object InternalConfig {
    var offerInfo: OfferInfo? = null
}
