package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

/** The net banking / eNACH account entry: validates the fields, looks up the IFSC and hands the filled option on. */
class NetBankingDetailsViewModel(application: Application, private val paymentModel: PaymentModel?) :
    AndroidViewModel(application) {

    val bankImage = MutableLiveData<ImageDetails?>()
    val openKeypadLiveData = MutableLiveData<Boolean>()
    val enablePayButton = MutableLiveData(false)
    val dismissBottomSheet = MutableLiveData<Boolean>()
    val showAccountNumberMinLengthError = MutableLiveData(false)
    val isIfscLoading = MutableLiveData(false)
    val openAccountTypeBottomSheet = MutableLiveData<Int>()
    val openVerificationBottomSheet = MutableLiveData<Int>()
    val accountNumberStrokeColor = MutableLiveData<Any?>()
    val accountHolderStrokeColor = MutableLiveData<Any?>()
    val ifscStrokeColor = MutableLiveData<Any?>()
    val accountTypeStrokeColor = MutableLiveData<Any?>()
    val verificationModeStrokeColor = MutableLiveData<Any?>()
    val ifscError = MutableLiveData<String?>()
    val ifscVerificationValidHint = MutableLiveData<String?>()
    val ifscVisibleText = MutableLiveData<String?>()

    private val isEnach = Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType)
    val showConsentMessage = MutableLiveData(isEnach)
    val showVerificationMode = MutableLiveData(isEnach)
    val accountNumberLabel = MutableLiveData(
        application.getString(if (isEnach) R.string.payu_enach_account_number_label else R.string.payu_account_number_label))
    val siSummaryTitle = MutableLiveData(
        if (isEnach) application.getString(R.string.payu_si_summary_title, paymentModel?.paymentOption?.bankName) else null)

    val applicationContext: Context get() = getApplication()
    var selectedVerificationMode: String? = null
    var isAccountHolderNameValid = false
    var isIfscValid = false
    private var isAccountNumberValid = false
    private var accountType: String? = null
    private var ifsc: String? = null
    private var accountTypeSheetShown = false
    private var verificationModeSheetShown = false

    private val primaryColor: Any get() = SdkUiInitializer.apiLayer?.config?.primaryColor ?: R.color.one_payu_colorPrimary
    private fun strokeFor(valid: Boolean) = if (valid) R.color.payu_color_338f9dbd else R.color.payu_color_de350b

    fun setAccountTypeSheetShown(shown: Boolean) {
        accountTypeSheetShown = shown
    }

    fun setVerificationModeSheetShown(shown: Boolean) {
        verificationModeSheetShown = shown
    }

    fun onAccountNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            openKeypadLiveData.value = true
            accountNumberStrokeColor.value = primaryColor
        }
    }

    fun onAccountNumberChanged(accountNumber: String?, hasFocus: Boolean) {
        isAccountNumberValid = Utils.isValidNumberFormat(accountNumber) && accountNumber!!.length in MIN_ACCOUNT_NUMBER_LENGTH..18
        showAccountNumberMinLengthError.value = !hasFocus && !isAccountNumberValid
        if (!hasFocus) accountNumberStrokeColor.value = strokeFor(isAccountNumberValid)
    }

    fun onAccountHolderNameChanged(name: String?) {
        isAccountHolderNameValid = name != null && name.trim().matches(Regex("[A-Za-z .]{2,}"))
    }

    fun onIfscChanged(code: String) {
        ifsc = code
        isIfscValid = false
        bankImage.value = null
        ifscError.value = null
        if (code.length < 11) return
        if (!code.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}"))) {
            ifscError.value = applicationContext.getString(R.string.payu_invalid_ifsc_code)
            return
        }
        isIfscLoading.value = true
        SdkUiInitializer.apiLayer?.fetchIfscDetails(code, object : VerifyServiceListener {
            override fun eligibilityDetails(apiResponse: ApiResponse) {
                if (code != ifsc) return
                isIfscLoading.value = false
                isIfscValid = apiResponse.status == true
                if (isIfscValid) {
                    bankImage.value = ImageDetails(null, R.drawable.payu_bank_placeholder)
                    ifscVerificationValidHint.value = apiResponse.successMessage
                    ifscStrokeColor.value = strokeFor(true)
                } else {
                    ifscError.value = applicationContext.getString(R.string.payu_invalid_ifsc_code)
                    ifscStrokeColor.value = strokeFor(false)
                }
                validateFields()
            }
        })
    }

    fun setAccountType(type: String?) {
        accountType = type
        accountTypeStrokeColor.value = strokeFor(type != null)
        validateFields()
    }

    fun setVerificationMode(mode: String) {
        selectedVerificationMode = mode
        ifscVisibleText.value = applicationContext.getString(
            if (mode == "NET_BANKING") R.string.payu_net_banking else R.string.payu_debit_card)
        closeBottomSheet()
        validateFields()
    }

    fun closeBottomSheet() {
        if (accountTypeSheetShown) accountTypeStrokeColor.value = strokeFor(accountType != null)
        if (verificationModeSheetShown) verificationModeStrokeColor.value = strokeFor(selectedVerificationMode != null)
        accountTypeSheetShown = false
        verificationModeSheetShown = false
        dismissBottomSheet.value = true
    }

    fun validateFields() {
        enablePayButton.value = isAccountNumberValid && isAccountHolderNameValid && isIfscValid && accountType != null &&
            (!isEnach || selectedVerificationMode != null)
    }

    /** Hands the option, filled with the account, to the checkout flow for payment. */
    fun payWithNetBanking(accountHolderName: String, accountNumber: String, ifscCode: String, accountType: String?) {
        val option = paymentModel?.paymentOption ?: return
        val params = option.otherParams ?: HashMap()
        params["accountHolderName"] = accountHolderName
        params["accountNumber"] = accountNumber
        params["ifscCode"] = ifscCode
        accountType?.let { params["accountType"] = it }
        selectedVerificationMode?.let { params["verificationMode"] = it }
        option.otherParams = params
        SdkUiInitializer.apiLayer?.updatePaymentState(
            Utils.getPaymentModel(option, PaymentFlowState.Pay), ViewUtils.getToolbar(applicationContext, option.additionalCharge))
    }

    companion object {
        const val MIN_ACCOUNT_NUMBER_LENGTH = 9
    }
}
