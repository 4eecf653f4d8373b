package com.payu.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.model.listeners.CheckoutListener
import com.payu.ui.view.CheckoutActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.CheckoutBackend

/** The merchant app's part: its payment modes, the checkout started on them, what it is handed back. */
class Merchant : AutoCloseable {
    val backend = CheckoutBackend()
    val handedOver = ArrayList<PaymentModel>()
    val checkout: CheckoutActivity

    init {
        System.setProperty("payu.checkout.url", backend.url())
        val modes = arrayListOf(
            mode("UPI", PaymentType.UPI, UPIOption().apply { paymentType = PaymentType.UPI }),
            mode("Wallets", PaymentType.WALLET, option(PaymentType.WALLET, "PhonePe")),
            mode("Net Banking", PaymentType.NB, option(PaymentType.NB, "HDFC Bank")),
            mode("Pay Later", PaymentType.BNPL, BnplOption().apply { paymentType = PaymentType.BNPL; imageURL = "" }),
            mode("Cards", PaymentType.CARD, option(PaymentType.CARD, null)),
            mode("Autopay", PaymentType.ENACH, option(PaymentType.ENACH, "SBI"), option(PaymentType.ENACH, "Axis Bank")))
        val apiLayer = ApiLayer(CheckoutConfig(), modes, object : CheckoutListener {
            override fun onPaymentProceed(paymentModel: PaymentModel) {
                handedOver.add(paymentModel)
            }
        })
        val shop = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkUiInitializer.startPayment(shop, apiLayer)
        checkout = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(shop).nextStartedActivity).setup().get()
        idle()
    }

    private fun option(type: PaymentType, bank: String?) = PaymentOption().apply { paymentType = type; bankName = bank }

    private fun mode(name: String, type: PaymentType, vararg options: PaymentOption) =
        PaymentMode(name, type, arrayListOf(*options), "$name sub text")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] (a back-end answer shown), for 5 s at most. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    fun clickTile(name: String) {
        val tiles = screen().requireView().findViewById<ViewGroup>(R.id.llPaymentModes)
        (0 until tiles.childCount).map { tiles.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTileName).text == name }.performClick()
        idle()
    }

    fun screen(): Fragment = checkout.supportFragmentManager.findFragmentById(R.id.payu_fragment_container)!!

    fun sheet(fragment: Fragment, tag: String) = fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    /** The view of the sheet a payment mode tile opened. */
    fun optionSheet() = sheet(screen(), "PaymentOptionBottomSheet")!!.requireView()

    override fun close() {
        backend.close()
        System.clearProperty("payu.checkout.url")
    }
}
