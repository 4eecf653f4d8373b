package com.payu.ui.viewmodel

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/** State of the checkout host: the screen to load, its toolbar, the offer and the chosen tile. */
class PaymentViewModel(application: Application) : AndroidViewModel(application) {

    val fragmentToLoad = MutableLiveData<Pair<Fragment, String?>?>()
    val toolbarTitle = MutableLiveData<String?>()
    val additionalCharges = MutableLiveData<String?>()
    val hasOfferAvailable = MutableLiveData(InternalConfig.offerInfo != null)
    val bnplTitle: String? = application.getString(R.string.payu_bnpl_title)
    var selectedPaymentMode: PaymentMode? = null

    fun loadFragment(fragment: Fragment, title: String?) {
        fragmentToLoad.value = Pair(fragment, title)
    }

    /** The user drops the applied offer to pick another. */
    fun changeOfferClicked() {
        InternalConfig.offerInfo = null
        hasOfferAvailable.value = false
    }

    fun updateAdditionalCharges(additionalCharge: Double?, gst: Double?, isEnach: Boolean) {
        additionalCharges.value = if (isEnach || additionalCharge == null || additionalCharge <= 0) null
        else getApplication<Application>().getString(R.string.payu_additional_charges, additionalCharge, gst ?: 0.0)
    }

    fun onDefaultTileClicked() {
        toolbarTitle.value = selectedPaymentMode?.name
    }

    /** A tile without a screen of its own lists its options; the one picked goes on to payment. */
    fun openDefaultTile(activity: Activity) {
        val options = selectedPaymentMode?.optionDetail ?: return
        AlertDialog.Builder(activity)
            .setTitle(selectedPaymentMode?.name)
            .setItems(options.map { it.bankName ?: "" }.toTypedArray()) { _, which ->
                val option = options[which]
                SdkUiInitializer.apiLayer?.updatePaymentState(
                    Utils.getPaymentModel(option, null), ViewUtils.getToolbar(activity, option.additionalCharge))
            }
            .show()
    }
}
