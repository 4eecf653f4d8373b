package com.payu.threedsui

import android.app.Activity
import android.content.Intent
import com.payu.threeDS2.network.ThreeDSDataSource
import com.payu.threedsbase.data.RequestParams
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.RequestListener
import java.util.HashMap

/**
 * The merchant app's entry to the 3DS2 payment: [startPayment] opens [ThreeDSActivity], which runs
 * the flow through [sdk] and reports one result to the merchant's listener.
 */
object ThreeDsUi {
    private var sdk: ThreeDSDataSource? = null
    private var merchantListener: PaymentListener? = null
    var requestParams: RequestParams? = null
        private set

    /** Whether this payment's result has reached the merchant. */
    var resultDelivered = false
        private set

    @JvmStatic
    fun startPayment(activity: Activity, sdk: ThreeDSDataSource, request: RequestParams, listener: PaymentListener) {
        this.sdk = sdk
        requestParams = request
        merchantListener = listener
        resultDelivered = false
        activity.startActivity(Intent(activity, ThreeDSActivity::class.java))
    }

    @JvmStatic
    fun sdk(): ThreeDSDataSource = sdk ?: throw IllegalStateException("No 3DS payment started")

    @JvmStatic
    fun paymentListener(): PaymentListener = listener

    private val listener = object : PaymentListener {
        override fun initiateRequest(header: HashMap<String, String>, listener: RequestListener?) {
            merchantListener?.initiateRequest(header, listener)
        }

        override fun onPaymentSuccess(response: Any?) = deliver { it.onPaymentSuccess(response) }

        override fun onPaymentFailure(response: Any?) = deliver { it.onPaymentFailure(response) }

        override fun onPaymentCancel(isUserCancelled: Boolean) = deliver { it.onPaymentCancel(isUserCancelled) }

        override fun onError(errorCode: Int, errorMessage: String?) = deliver { it.onError(errorCode, errorMessage) }
    }

    /** Gives the merchant the payment's one result (its caller closes the payment screen). */
    private fun deliver(call: (PaymentListener) -> Unit) {
        if (resultDelivered) return
        resultDelivered = true
        merchantListener?.let(call)
    }
}
