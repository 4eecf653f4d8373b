package com.payu.threeDS2.network

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.ThreeDSConfig
import com.payu.threeDS2.utils.ParamConverter
import com.payu.threeDS2.utils.SdkInfoConfigurer
import com.payu.threeDS2.utils.SdkLogger
import com.payu.threeDS2.utils.ThreeDsManager
import com.payu.threedsbase.data.EncryptionData
import com.payu.threedsbase.data.RequestParams
import com.payu.threedsbase.data.ThreeDSResponse
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.InitiatePaymentResponse
import com.payu.threedsbase.enums.ApiType
import com.payu.threedsbase.interfaces.listeners.ApiResponseListener
import com.payu.threedsbase.interfaces.listeners.ErrorListener
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * The 3DS2 payment's data source: the SDK (initialisation, device details) and the 3DS server's
 * APIs. The server's base URL is the system property `payu.threeds.server.url`.
 */
class ThreeDSDataSource(
    val config: ThreeDSConfig,
    private val paymentParams: PaymentParams,
    private val fallbackEnabled: Boolean,
    private val authorizeAfterChallenge: Boolean
) {
    @JvmField
    var activity: Activity? = null

    /** Told of answers the flow cannot read; without it, the request's listener gets them as errors. */
    var errorListener: ErrorListener? = null

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun initialise(activity: Activity): ThreeDSResponse {
        this.activity = activity
        return try {
            ThreeDsManager.initialise(activity, config)
        } catch (e: IllegalArgumentException) {
            ThreeDSResponse(1, e.message, null)
        }
    }

    /** Device details of the card's transaction; they go into the payment's sdkInfo. */
    fun getDeviceDetails(request: RequestParams): ThreeDSResponse {
        val response = ThreeDsManager.collectDeviceData(request)
        if (response.statusCode() == 0) {
            SdkInfoConfigurer().configureSdkInfo(response.data() as EncryptionData, paymentParams)
        }
        return response
    }

    fun paymentParams() = paymentParams

    fun isFallbackEnabled() = fallbackEnabled

    fun isAuthorizeAfterChallenge() = authorizeAfterChallenge

    fun logEvent(key: String, value: String) = SdkLogger.instance.logEvent(activity, key, value)

    fun completeFlow() {
        logEvent("ThreeDS SDK", "Flow completed")
        ThreeDsManager.transaction = null
        activity?.finish()
    }

    /** The 3DS 1 payment page for cards that are not on 3DS 2.x. */
    fun fallbackUrl() = serverUrl() + "/fallback?txnId=" + paymentParams.txnId

    /** Runs the request of [flow] off the main thread and answers [listener] on it. */
    fun startRequest(listener: ApiResponseListener, flow: ApiType) {
        if (flow == ApiType.AuthorizePayment) {
            val result = PaymentValidator(this).validateAuthorizePayment(paymentParams)
            if (result.errorCode != 0) {
                main.post { listener.handleError(result.errorCode, result.errorMessage ?: "") }
                return
            }
        }
        val request = buildRequest(flow)
        executor.execute {
            try {
                val connection = URL(request.url).openConnection() as HttpURLConnection
                if (connection is HttpsURLConnection) connection.sslSocketFactory = TlsSocketFactory()
                connection.requestMethod = request.method
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                request.headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
                connection.doOutput = true
                val body = StringBuilder()
                request.body.forEach { (k, v) -> body.append(ParamConverter.instance.appendParam(k, v.toString())) }
                connection.outputStream.use { it.write(ParamConverter.instance.stripTrailingAmpersand(body.toString()).toByteArray()) }
                val status = connection.responseCode
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                main.post { deliver(listener, flow, status, text) }
            } catch (e: IOException) {
                main.post { listener.handleError(-1, "Network error: ${e.message}") }
            }
        }
    }

    private fun deliver(listener: ApiResponseListener, flow: ApiType, status: Int, text: String) {
        try {
            if (status >= 400) {
                listener.handleError(status, JSONObject(text).optString("error", "Server error $status"))
                return
            }
            val json = JSONObject(text)
            listener.onSuccess(
                when (flow) {
                    ApiType.BinInfo -> BinInfoResponse(json.optString("cardScheme"), json.optString("threeDsVersion"))
                    ApiType.InitiatePayment ->
                        InitiatePaymentResponse(json.getString("authenticationType"), json.optString("challengeUrl"))
                    ApiType.ChallengeFlow -> json.getString("transStatus")
                    else -> text
                }
            )
        } catch (e: JSONException) {
            errorListener?.onError("Invalid response for $flow: ${e.message}")
                ?: listener.handleError(if (status >= 400) status else -1, "Invalid response for $flow: ${e.message}")
        }
    }

    private fun buildRequest(flow: ApiType): NetworkRequest {
        val params = paymentParams
        val request = NetworkRequest()
        request.method = "POST"
        request.url = serverUrl() + "/" + flow.name
        request.headers = hashMapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "version" to RequestConfig(this).version,
            "timestamp" to RequestTimestamp(this).timestamp
        )
        val body = hashMapOf<String, Any?>("key" to params.key, "txnId" to params.txnId, "amount" to params.amount)
        when (flow) {
            ApiType.BinInfo -> body["cardNumber"] = params.cardNumber
            ApiType.InitiatePayment -> {
                val info = params.sdkInfo
                body["threeDSVersion"] = params.threeDSVersion
                body["sdkTransId"] = info?.sdkTransId
                body["sdkAppId"] = info?.sdkAppId
                body["sdkReferenceNumber"] = info?.sdkReferenceNumber
                body["sdkEncData"] = info?.sdkEncData
                body["sdkMaxTimeout"] = info?.sdkMaxTimeout
                info?.sdkEphemPubKey?.let {
                    body["sdkEphemPubKey"] = JSONObject().put("crv", it.crv).put("kty", it.kty).put("x", it.x).put("y", it.y)
                }
                body["sdkInterface"] = info?.deviceRenderOptions?.sdkInterface
                body["sdkUiType"] = info?.deviceRenderOptions?.sdkUiType?.joinToString(",")
                body["sdkPlatformData"] = params.sdkPlatformData
            }
            else -> {}
        }
        request.body = HashMap()
        body.forEach { (k, v) -> if (v != null) request.body[k] = v }
        return request
    }

    private fun serverUrl() = System.getProperty("payu.threeds.server.url")
        ?: throw IllegalStateException("3DS server URL not set (payu.threeds.server.url)")
}
