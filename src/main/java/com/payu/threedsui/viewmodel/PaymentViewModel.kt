/*
 * Drives a card-authentication flow for a UI layer by initialising the SDK, requesting device
 * details, then stepping through API stages and publishing results through LiveData fields and the
 * payment listener. Each stage is started with beginFlow, which records it in flow; the SDK then
 * calls onSuccess or handleError, and the recorded stage decides how the response is read. A
 * frictionless InitiatePayment reply chains straight into AuthorizePayment, while other stages
 * hand control to observers. Terminal errors notify the listener and call completeFlow.
 */
package com.payu.threedsui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.RequestParams
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.InitiatePaymentResponse
import com.payu.threedsbase.enums.ApiType
import com.payu.threedsbase.enums.AuthenticationType
import com.payu.threedsbase.interfaces.listeners.ApiResponseListener
import com.payu.threedsbase.interfaces.listeners.RequestListener
import com.payu.threedsui.ThreeDsUi
import org.json.JSONObject
import java.util.HashMap

class PaymentViewModel(application: Application) : AndroidViewModel(application),
    ApiResponseListener {

    /**
     * These fields are observed by the UI and updated with setValue, so every update must happen
     * on the main thread.
     */
    val pArqResponse = MutableLiveData<PArqResponse>()
    val versionResponse = MutableLiveData<BinInfoResponse>()
    val loadingState = MutableLiveData<Boolean>()
    val isRetrying = MutableLiveData<Boolean>()
    val unsupportedCardEvent = MutableLiveData<Boolean>()
    val challengeResponse = MutableLiveData<InitiatePaymentResponse>()
    val frictionlessSuccess = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val challengeCompleted = MutableLiveData<Boolean>()

    /**
     * Only beginFlow sets this, and onSuccess and handleError branch on it, so a response is
     * always read as belonging to the last stage started.
     */
    var flow: ApiType? = null

    /**
     * Passes the request-header callback on to the payment listener held by ThreeDsUi.
     */
    override fun initiateRequest(
        header: HashMap<String, String>,
        listener: RequestListener?
    ) {
        ThreeDsUi.paymentListener().initiateRequest(header, listener)
    }

    /**
     * context must be an Activity, or the cast throws. A status code of 0 means success at both
     * steps, and on success the device-details data is published through pArqResponse. A failure
     * at either step raises unsupportedCardEvent if fallback is enabled; otherwise the error is
     * logged, reported through onError, and the flow is completed.
     */
    fun runInitialisation(context: Context, httpRequest: RequestParams) {
        val threeDsUi = ThreeDsUi
        val sdkInitResponse = threeDsUi.sdk().initialise(context as Activity)

        if (sdkInitResponse.statusCode() == 0) {
            val deviceDetailsResponse = threeDsUi.sdk().getDeviceDetails(httpRequest)
            if (deviceDetailsResponse.statusCode() == 0) {
                pArqResponse.setValue(deviceDetailsResponse.data() as PArqResponse)
            } else {
                if (threeDsUi.sdk().isFallbackEnabled()) {
                    unsupportedCardEvent.setValue(true)
                } else {
                    threeDsUi.sdk().logEvent(
                        "Device Details",
                        "Flow Completed marked because fallback was not passed by merchant"
                    )
                    threeDsUi.paymentListener()
                        .onError(deviceDetailsResponse.statusCode(), deviceDetailsResponse.message())
                    threeDsUi.sdk().completeFlow()
                }
            }
        } else {
            if (threeDsUi.sdk().isFallbackEnabled())
                unsupportedCardEvent.setValue(true)
            else {
                threeDsUi.sdk().logEvent(
                    "SDK Initialisation",
                    "Flow Completed marked because fallback was not passed by merchant"
                )
                threeDsUi.paymentListener()
                    .onError(sdkInitResponse.statusCode(), sdkInitResponse.message())
                threeDsUi.sdk().completeFlow()
            }
        }
    }

    override fun onSuccess(responseInfo: Any?) {
        val threeDsUi = ThreeDsUi

        when (flow) {

            ApiType.BinInfo -> {
                val binInfoResponse = responseInfo as BinInfoResponse
                // Only versions that begin with "2." continue. For example, "2.1.0" is stored in
                // the payment params and published, while "1.0.2", null or empty goes to fallback
                // or to error 106.
                if (!binInfoResponse.threeDsVersion().isNullOrEmpty() && binInfoResponse.threeDsVersion()!!.startsWith("2.")) {
                    threeDsUi.sdk()?.paymentParams()
                        ?.setThreeDSVersion(binInfoResponse.threeDsVersion())
                    versionResponse.setValue(binInfoResponse)
                } else {
                    if (threeDsUi.sdk().isFallbackEnabled()) {
                        loadingState.setValue(false)
                        unsupportedCardEvent.setValue(true)
                    } else {
                        loadingState.setValue(false)
                        threeDsUi.paymentListener()
                            .onError(106, "Card is not supported on 3DS2.0 flow")
                        threeDsUi.sdk().completeFlow()
                    }
                }
            }

            ApiType.InitiatePayment -> {
                val initiatePaymentResponse = responseInfo as InitiatePaymentResponse
                // A Frictionless reply skips the UI and goes straight to authorization, and a
                // Challenge reply is published for the UI to run. Any other type ends the flow as
                // failed.
                if (initiatePaymentResponse.authenticationType()
                        .equals(AuthenticationType.Frictionless.value)
                ) {
                    beginFlow(ApiType.AuthorizePayment)
                } else if (initiatePaymentResponse.authenticationType()
                        .equals(AuthenticationType.Challenge.value)
                ) {
                    challengeResponse.setValue(initiatePaymentResponse)
                } else {
                    loadingState.setValue(false)
                    threeDsUi.paymentListener()
                        .onError(1, "Transaction failed")
                    threeDsUi.sdk().completeFlow()
                }
            }

            ApiType.AuthorizePayment -> {
                loadingState.setValue(false)
                // The string form of responseInfo must be JSON with a metaData object holding
                // statusCode, or the JSONObject calls throw. Only "E000" is reported as success.
                val jsonObject = JSONObject(responseInfo.toString())
                val metaDataJsonObject = jsonObject.getJSONObject("metaData")
                if (metaDataJsonObject.getString("statusCode") == "E000") {
                    threeDsUi.paymentListener()?.onPaymentSuccess(responseInfo)
                } else {
                    threeDsUi.paymentListener()
                        ?.onPaymentFailure(responseInfo)
                }
                // The SDK activity is finished whichever result was reported.
                threeDsUi.sdk().activity?.finish()
            }

            ApiType.AuthenticatePayment -> {
                loadingState.setValue(false)
                val jsonObject = JSONObject(responseInfo.toString())
                // getString throws if status is missing. Any status other than "FAILURE" counts as
                // success, and on failure only the errorMessage field is passed on.
                val status = jsonObject.getString("status")
                if (status == "FAILURE") {
                    threeDsUi.paymentListener()
                        ?.onPaymentFailure(jsonObject.getString("errorMessage"))
                } else
                    threeDsUi.paymentListener()?.onPaymentSuccess(responseInfo)
                threeDsUi.sdk().activity?.finish()
            }

            ApiType.ChallengeFlow -> {
                loadingState.setValue(false)
                // Only "Y" counts as a completed challenge. isAuthorizeAfterChallenge then decides
                // whether observers get frictionlessSuccess or challengeCompleted.
                val cresStatus = responseInfo as String?
                if (cresStatus == "Y") {
                    if (threeDsUi.sdk().isAuthorizeAfterChallenge()) {
                        frictionlessSuccess.setValue(true)
                    } else {
                        challengeCompleted.setValue(true)
                    }
                } else {
                    loadingState.setValue(false)
                    threeDsUi.paymentListener()
                        .onError(1, "Transaction failed")
                    threeDsUi.sdk().completeFlow()
                }
            }

            else -> {}
        }
    }

    /**
     * The stage is recorded before the request starts so the callback can read the response
     * correctly. Loading stays on until a result branch clears it.
     */
    fun beginFlow(flow: ApiType) {
        this.flow = flow
        loadingState.setValue(true)

        ThreeDsUi.sdk().startRequest(this, flow)
    }

    override fun handleError(errorCode: Int, errorMessage: String) {
        val threeDsUi = ThreeDsUi

        // A BinInfo error with fallback enabled switches to fallback without clearing loadingState
        // or completing the flow. Any other error clears loading, reports code 5 as a cancellation
        // and other codes through onError, then completes the flow.
        if (threeDsUi.sdk().isFallbackEnabled() && flow == ApiType.BinInfo) {
            unsupportedCardEvent.setValue(true)
        } else {
            loadingState.setValue(false)
            if (errorCode == 5) {
                threeDsUi.paymentListener()
                    ?.onPaymentCancel(true)
            } else {
                threeDsUi.paymentListener()
                    ?.onError(errorCode, errorMessage)
            }
            threeDsUi.sdk()?.completeFlow()
        }
    }
}
