package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentModel

/** Makes the screen view models with their arguments ("paymentModel"). */
class ViewModelFactory(private val application: Application, private val params: HashMap<String, Any?>) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        NetBankingDetailsViewModel(application, params["paymentModel"] as PaymentModel?) as T
}
