package com.payu.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.model.listeners.CheckoutListener
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.NetBankingDetailsFragment
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** Colours of the merchant's theme, as "#RRGGBB" (null: the SDK's own). */
class CheckoutConfig(var primaryColor: String? = null, var baseTextColor: String? = null)

/**
 * The checkout's link to its back end (VPA / BNPL eligibility, IFSC look-up) and to the merchant:
 * the payment modes to show, and [CheckoutListener] that gets the option chosen for payment.
 * The system property "payu.checkout.url" sets the back end's base URL.
 */
class ApiLayer(val config: CheckoutConfig?, val paymentModes: ArrayList<PaymentMode>, val listener: CheckoutListener) {

    private val baseUrl = System.getProperty("payu.checkout.url", "https://checkout.payu.example")
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Set by the checkout host while it shows: loads a screen with its toolbar title. */
    var screenLoader: ((Fragment, String?) -> Unit)? = null

    fun verifyEligibilityAPI(option: PaymentOption, listener: VerifyServiceListener) {
        call(listener) { response ->
            if (option is BnplOption) {
                val (_, json) = fetch("/bnpl/eligibility", "phone=" + encode(option.phoneNumber))
                option.isEligible = json.optBoolean("eligible")
                response.paymentOptionList = arrayListOf(option)
                response.status = true
                response.errorMessage = json.optString("message")
            } else {
                val (_, json) = fetch("/vpa/validate", "vpa=" + encode((option as UPIOption).vpa))
                response.status = json.optInt("isVPAValid") == 1
                if (response.status == true) response.successMessage = json.optString("payerAccountName")
                else response.errorMessage = json.optString("message")
            }
        }
    }

    /** Bank and branch of an IFSC code: status true with "Bank, Branch", else the error. */
    fun fetchIfscDetails(ifsc: String, listener: VerifyServiceListener) {
        call(listener) { response ->
            val (ok, json) = fetch("/ifsc/" + encode(ifsc))
            response.status = ok
            if (ok) response.successMessage = json.getString("bank") + ", " + json.getString("branch")
            else response.errorMessage = json.optString("message")
        }
    }

    /** The next step of a chosen option: its account details screen, or payment through the merchant. */
    fun updatePaymentState(paymentModel: PaymentModel?, toolbar: String?) {
        val option = paymentModel?.paymentOption ?: return
        val state = paymentModel.paymentFlowState
            ?: if (option.paymentType == PaymentType.NB || Utils.isEnachPayment(option.paymentType)) PaymentFlowState.AccountDetails
            else PaymentFlowState.Pay
        if (state == PaymentFlowState.AccountDetails) {
            val fragment = NetBankingDetailsFragment()
            fragment.arguments = Bundle().apply { putParcelable("paymentModel", paymentModel) }
            screenLoader?.invoke(fragment, toolbar)
        } else {
            listener.onPaymentProceed(paymentModel)
        }
    }

    private fun call(listener: VerifyServiceListener, request: (ApiResponse) -> Unit) {
        thread {
            val response = ApiResponse()
            try {
                request(response)
            } catch (e: Exception) {
                response.status = false
                response.errorMessage = e.toString()
            }
            mainHandler.post { listener.eligibilityDetails(response) }
        }
    }

    /**
     * Whether [path] answered 200, and its answer as JSON; a form POST of [body] when given. A GET
     * answered otherwise gives its error body; a POST reads the answer, whose error status throws (to [call]).
     */
    private fun fetch(path: String, body: String? = null): Pair<Boolean, JSONObject> {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val ok = connection.responseCode == 200
        val stream = if (ok || body != null) connection.inputStream else connection.errorStream
        return ok to JSONObject(stream.bufferedReader().use { it.readText() }.also { connection.disconnect() })
    }

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")
}
