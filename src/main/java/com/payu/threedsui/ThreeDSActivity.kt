package com.payu.threedsui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.payu.threedsbase.enums.ApiType
import com.payu.threedsui.utils.LoaderDialog
import com.payu.threedsui.viewmodel.PaymentViewModel
import com.payu.threedsui.viewmodel.ViewModelErrorListener
import com.payu.threedsui.webivew.PaymentChromeClient
import com.payu.threedsui.webivew.PaymentWebBridge

/** Hosts the 3DS2 payment: the loader while requests run, the payment page in a WebView. */
class ThreeDSActivity : ComponentActivity() {
    lateinit var webView: WebView
    var loader: LoaderDialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(PaymentWebBridge(this), "PayU")
        webView.webChromeClient = PaymentChromeClient()
        setContentView(webView)

        val viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        ThreeDsUi.sdk().errorListener = ViewModelErrorListener(viewModel)
        viewModel.loadingState.observe(this) { loading ->
            if (loading) {
                if (loader == null) loader = LoaderDialog(this)
                loader?.show()
            } else loader?.dismiss()
        }
        viewModel.pArqResponse.observe(this) { viewModel.beginFlow(ApiType.BinInfo) }
        viewModel.versionResponse.observe(this) { viewModel.beginFlow(ApiType.InitiatePayment) }
        viewModel.challengeResponse.observe(this) {
            webView.loadUrl(it.challengeUrl() ?: "about:blank")
            viewModel.beginFlow(ApiType.ChallengeFlow)
        }
        viewModel.frictionlessSuccess.observe(this) { viewModel.beginFlow(ApiType.AuthorizePayment) }
        viewModel.challengeCompleted.observe(this) { viewModel.beginFlow(ApiType.AuthenticatePayment) }
        viewModel.unsupportedCardEvent.observe(this) {
            loader?.dismiss()
            webView.loadUrl(ThreeDsUi.sdk().fallbackUrl())
        }
        viewModel.errorMessage.observe(this) {
            ThreeDsUi.paymentListener().onError(1, it)
            finish()
        }
        if (savedInstanceState == null) viewModel.runInitialisation(this, ThreeDsUi.requestParams!!)
    }

    /** Leaving before a result (back, or the page's cancel) is the payment's cancel. */
    override fun finish() {
        if (!ThreeDsUi.resultDelivered) ThreeDsUi.paymentListener().onPaymentCancel(true)
        super.finish()
    }

    override fun onDestroy() {
        loader?.dismiss()
        super.onDestroy()
    }
}
