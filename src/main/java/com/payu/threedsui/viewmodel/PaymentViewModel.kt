package com.payu.threedsui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.r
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

    val pArqResponse = r<PArqResponse>()
    val versionResponse = r<BinInfoResponse>()
    val loadingState = r<Boolean>()
    val isRetrying = r<Boolean>()
    val unsupportedCardEvent = r<Boolean>()
    val challengeResponse = r<InitiatePaymentResponse>()
    val frictionlessSuccess = r<Boolean>()
    val errorMessage = r<String>()
    val challengeCompleted = r<Boolean>()

    var flow: ApiType? = null

    override fun initiateRequest(
        header: HashMap<String, String>,
        listener: RequestListener?
    ) {
        ThreeDsUi.paymentListener().initiateRequest(header, listener)
    }

    fun runInitialisation(context: Context, httpRequest: RequestParams) {
        val threeDsUi = ThreeDsUi
        val sdkInitResponse = threeDsUi.sdk().initialise(context as Activity)

        if (sdkInitResponse.statusCode() == 0) {
            val deviceDetailsResponse = threeDsUi.sdk().getDeviceDetails(httpRequest)
            if (deviceDetailsResponse.statusCode() == 0) {
                pArqResponse.n(deviceDetailsResponse.data() as PArqResponse)
            } else {
                if (threeDsUi.sdk().isFallbackEnabled()) {
                    unsupportedCardEvent.n(true)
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
                unsupportedCardEvent.n(true)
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
                if (!binInfoResponse.threeDsVersion().isNullOrEmpty() && binInfoResponse.threeDsVersion()!!.startsWith("2.")) {
                    threeDsUi.sdk()?.paymentParams()
                        ?.setThreeDSVersion(binInfoResponse.threeDsVersion())
                    versionResponse.n(binInfoResponse)
                } else {
                    if (threeDsUi.sdk().isFallbackEnabled()) {
                        loadingState.n(false)
                        unsupportedCardEvent.n(true)
                    } else {
                        loadingState.n(false)
                        threeDsUi.paymentListener()
                            .onError(106, "Card is not supported on 3DS2.0 flow")
                        threeDsUi.sdk().completeFlow()
                    }
                }
            }

            ApiType.InitiatePayment -> {
                val initiatePaymentResponse = responseInfo as InitiatePaymentResponse
                if (initiatePaymentResponse.authenticationType()
                        .equals(AuthenticationType.Frictionless.value)
                ) {
                    beginFlow(ApiType.AuthorizePayment)
                } else if (initiatePaymentResponse.authenticationType()
                        .equals(AuthenticationType.Challenge.value)
                ) {
                    challengeResponse.n(initiatePaymentResponse)
                } else {
                    loadingState.n(false)
                    threeDsUi.paymentListener()
                        .onError(1, "Transaction failed")
                    threeDsUi.sdk().completeFlow()
                }
            }

            ApiType.AuthorizePayment -> {
                loadingState.n(false)
                val jsonObject = JSONObject(responseInfo.toString())
                val metaDataJsonObject = jsonObject.f("metaData")
                if (metaDataJsonObject.h("statusCode") == "E000") {
                    threeDsUi.paymentListener()?.onPaymentSuccess(responseInfo)
                } else {
                    threeDsUi.paymentListener()
                        ?.onPaymentFailure(responseInfo)
                }
            }

            ApiType.AuthenticatePayment -> {
                loadingState.n(false)
                val jsonObject = JSONObject(responseInfo.toString())
                val status = jsonObject.h("status")
                if (status == "FAILURE") {
                    threeDsUi.paymentListener()
                        ?.onPaymentFailure(jsonObject.h("errorMessage"))
                } else
                    threeDsUi.paymentListener()?.onPaymentSuccess(responseInfo)
            }

            ApiType.ChallengeFlow -> {
                loadingState.n(false)
                val cresStatus = responseInfo as String?
                if (cresStatus == "Y") {
                    if (threeDsUi.sdk().isAuthorizeAfterChallenge()) {
                        frictionlessSuccess.n(true)
                    } else {
                        challengeCompleted.n(true)
                    }
                } else {
                    loadingState.n(false)
                    threeDsUi.paymentListener()
                        .onError(1, "Transaction failed")
                    threeDsUi.sdk().completeFlow()
                }
            }

            else -> {}
        }
    }

    fun beginFlow(flow: ApiType) {
        this.flow = flow
        loadingState.n(true)

        ThreeDsUi.sdk().startRequest(this)
    }

    override fun handleError(errorCode: Int, errorMessage: String) {
        val threeDsUi = ThreeDsUi

        if (threeDsUi.sdk().isFallbackEnabled() && flow == ApiType.BinInfo) {
            unsupportedCardEvent.n(true)
        } else {
            loadingState.n(false)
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
