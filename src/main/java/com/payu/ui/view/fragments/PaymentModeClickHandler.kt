/*
 * Handles a tap on a payment-mode tile. Each tap is first logged to two analytics sinks. Then, by
 * the mode's type, it opens a bottom sheet for UPI, wallet or net banking, or BNPL; opens the
 * cards screen; or hands off to the view model. For UPI and BNPL, the sheet's verification
 * listener writes the typed text into the tile's option object and calls the eligibility API, and
 * a callback turns the reply into a VerificationResult. On proceed, that same option object
 * becomes a payment model passed to updatePaymentState, so what verification wrote is what gets
 * submitted.
 */
package com.payu.ui.view.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.PaymentOptionBottomSheet

/**
 * Because it implements Function3, an instance can be passed wherever a (View, PaymentMode, Int)
 * click lambda is expected, and invoke simply forwards to onTileClicked.
 */
class PaymentModeClickHandler(private val fragment: PaymentOptionsFragment) :
	Function3<View, PaymentMode, Int, Unit> {

	override fun invoke(view: View, mode: PaymentMode, position: Int) {
		onTileClicked(view, mode, position)
	}

	class UpiVerificationListener(private val fragment: PaymentOptionsFragment, private val option: UPIOption) : BottomSheetVerificationListener {

		/**
		 * Reads the sheet's etPhoneAndUPI field as the VPA and stores it on the UPIOption shared
		 * with the proceed handler, then clears category before asking the API layer to check
		 * eligibility.
		 */
		override fun onClick(v: View?, listener: VerificationResultListener) {
			ViewUtils.hideSoftKeyboardFromToken(fragment.requireActivity(), v)
			val payingViaString = v?.findViewById<EditText>(R.id.etPhoneAndUPI)?.text.toString()
			option.vpa = payingViaString
			option.category = null
			SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, UpiEligibilityCallback(listener))
		}

		/**
		 * Converts the eligibility reply for the sheet.
		 */
		class UpiEligibilityCallback(private val listener: VerificationResultListener) : VerifyServiceListener {
			override fun eligibilityDetails(apiResponse: ApiResponse) {
				val status = apiResponse.status
				// A reply without a status is dropped, so the sheet gets no result at all in that
				// case.
				if (status != null) {
					listener.onResult(VerificationResult(status, apiResponse.errorMessage, apiResponse.successMessage))
				}
			}
		}
	}

	class BnplVerificationListener(private val fragment: PaymentOptionsFragment,
								   private val option: BnplOption) : BottomSheetVerificationListener {

		/**
		 * Same flow as the UPI listener, but the typed text is stored as the BNPL option's phone
		 * number and category is left untouched.
		 */
		override fun onClick(v: View?, listener: VerificationResultListener) {
			ViewUtils.hideSoftKeyboard(fragment.requireActivity())
			val payingViaString = v?.findViewById<EditText>(R.id.etPhoneAndUPI)?.text.toString()
			option.phoneNumber = payingViaString
			SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, BnplEligibilityCallback(fragment, listener))
		}

		class BnplEligibilityCallback(private val fragment: PaymentOptionsFragment,
									  private val listener: VerificationResultListener) : VerifyServiceListener {
			override fun eligibilityDetails(apiResponse: ApiResponse) {
				// Only the first option in the reply is checked. A missing list, an empty list or
				// a non-BNPL entry gives null. Null counts as not eligible below, but the server's
				// own errorMessage is kept because the override only runs on an explicit false.
				val option = apiResponse.paymentOptionList?.getOrNull(0) as? BnplOption
				if (option?.isEligible == false) {
					apiResponse.errorMessage = fragment.requireContext().getString(R.string.mobile_not_eligibile_error)
				}
				listener.onResult(VerificationResult(option?.isEligible == true, apiResponse.errorMessage, apiResponse.successMessage))
			}
		}
	}

	/**
	 * The option here is paymentMode.optionDetail[0], the same object the tile click cast to
	 * BnplOption and gave to BnplVerificationListener, so the verified phone number travels with
	 * it.
	 */
	private fun onBnplProceed(fragment: PaymentOptionsFragment, paymentMode: PaymentMode, position: Int, v: View?) {
		ViewUtils.hideSoftKeyboard(fragment.requireActivity())
		val option = paymentMode.optionDetail?.get(0)
		option?.category = null
		if (option != null) {
			// If getPaymentModel returns null, the payment state is not updated, but the proceed
			// analytics below are still logged.
			Utils.getPaymentModel(option, null)?.let {
				SdkUiInitializer.apiLayer?.updatePaymentState(it, ViewUtils.getToolbar(fragment.requireContext(), option.additionalCharge))
			}
		}
		val cta = AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)
		if (cta != null) {
			// logTilesData takes screenName before position, while logTilesDataForKibana takes
			// them in the reverse order; keep this in mind when editing either call.
			AnalyticsUtils.logTilesData(fragment.requireContext(), cta, "Tiles Proceed Clicked", fragment.screenName, position)
		}
		val ctaForKibana = AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)
		if (ctaForKibana != null) {
			AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaForKibana, "Tiles Proceed Clicked", position, fragment.screenName)
		}
	}

	/**
	 * Proceed handler for wallet and net banking. Proceed analytics are logged only when the mode
	 * has a type.
	 */
	private fun onOptionProceed(fragment: PaymentOptionsFragment, option: PaymentOption, paymentMode: PaymentMode, position: Int, v: View?) {
		ViewUtils.hideSoftKeyboard(fragment.requireActivity())
		val paymentModel = Utils.getPaymentModel(option, null)
		SdkUiInitializer.apiLayer?.updatePaymentState(paymentModel, ViewUtils.getToolbar(fragment.requireContext(), option.additionalCharge))
		paymentMode.type?.let {
			val cta = AnalyticsUtils.getCTANameValueForPaymentType(it)
			if (cta != null) {
				AnalyticsUtils.logTilesData(fragment.requireContext(), cta, "Tiles Proceed Clicked", fragment.screenName, position)
			}
			val ctaForKibana = AnalyticsUtils.getCTANameValueForPaymentType(it)
			if (ctaForKibana != null) {
				AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaForKibana, "Tiles Proceed Clicked", position, fragment.screenName)
			}
		}
	}

	/**
	 * The UPIOption already carries the VPA set during verification when its payment model is
	 * built here.
	 */
	private fun onUpiProceed(fragment: PaymentOptionsFragment, option: UPIOption, position: Int, view: View?) {
		ViewUtils.hideSoftKeyboard(fragment.requireActivity())
		SdkUiInitializer.apiLayer?.updatePaymentState(Utils.getPaymentModel(option, null), ViewUtils.getToolbar(fragment.requireContext(), option.additionalCharge))

		val cta = AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)
		if (cta != null) {
			AnalyticsUtils.logTilesData(fragment.requireContext(), cta, "Tiles Proceed Clicked", fragment.screenName, position)
		}
		val ctaForKibana = AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)
		if (ctaForKibana != null) {
			AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaForKibana, "Tiles Proceed Clicked", position, fragment.screenName)
		}
	}

	private fun onTileClicked(v: View?, paymentMode: PaymentMode, position: Int) {
		// The builder is created for every tile, but the CARD and default branches never build or
		// show it.
		val addCardBottomSheet = PaymentOptionBottomSheet.Builder(fragment.childFragmentManager, fragment.bottomSheetHost)
		addCardBottomSheet.title = paymentMode.name
		paymentMode.type?.let {
			val cta = AnalyticsUtils.getCTANameValueForPaymentType(it)
			if (cta != null) {
				AnalyticsUtils.logTilesData(fragment.requireContext(), cta, "Tiles View Clicked", fragment.screenName, position)
			}
			val ctaForKibana = AnalyticsUtils.getCTANameValueForPaymentType(it)
			if (ctaForKibana != null) {
				AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaForKibana, "Tiles View Clicked", position, fragment.screenName)
			}
		} ?: run {
			// A tile without a payment type is the saved options tile
			AnalyticsUtils.logTilesData(fragment.requireContext(), "Unlock Saved Options", "Tiles View Clicked", fragment.screenName, position)
			AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), "Unlock Saved Options", "Tiles View Clicked", position, fragment.screenName)
		}
		when (paymentMode.type) {
			PaymentType.UPI -> {
				val poweredByUpiDrawable: Drawable? =
					fragment.context?.resources?.let { ResourcesCompat.getDrawable(it, R.drawable.powered_by_upi, null) }
				// Precondition: a UPI tile must carry a UPIOption first in optionDetail, otherwise
				// the cast or get(0) throws on tap.
				val option = paymentMode.optionDetail?.get(0) as UPIOption
				// The sheet opens with empty input and proceed disabled; enabling it is left to
				// the sheet after verification.
				addCardBottomSheet.inputText = ""
				addCardBottomSheet.errorText = null
				addCardBottomSheet.proceedEnabled.value = false
				addCardBottomSheet.isEligible = true
				addCardBottomSheet.inputHint = fragment.context?.getString(R.string.enter_vpa_id)
				addCardBottomSheet.verificationListener = UpiVerificationListener(fragment, option)
				addCardBottomSheet.setOnProceedClickListener {
					onUpiProceed(fragment, option, position, it)
				}.icon = poweredByUpiDrawable
				addCardBottomSheet.build().show()
			}
			// Wallet and net-banking sheets have no verification listener and only show the
			// subtitle and the first option's image.
			PaymentType.WALLET, PaymentType.NB -> {
				val option = paymentMode.optionDetail?.get(0)
				addCardBottomSheet.subText = paymentMode.l1OptionSubText
				addCardBottomSheet.imageUrl = option?.imageURL
				addCardBottomSheet.setOnProceedClickListener {
					// The non-null assertion holds because get(0) above would already have thrown
					// on an empty or missing list.
					onOptionProceed(fragment, option!!, paymentMode, position, it)
				}
				addCardBottomSheet.build().show()
			}
			PaymentType.BNPL -> {
				// Proceed starts enabled exactly when the option is already marked eligible, so a
				// known-eligible user can skip verification.
				val option = paymentMode.optionDetail?.get(0) as BnplOption
				// All sheet settings are applied only when viewModel is non-null; the inner lets
				// always run, so otherwise the sheet is shown with just its title.
				fragment.viewModel?.let {
					it.bnplTitle.let { it2 ->
						option.imageURL.let { it3 ->
							addCardBottomSheet.proceedEnabled.value = option.isEligible
							addCardBottomSheet.description = it2
							addCardBottomSheet.isEligible = option.isEligible
							addCardBottomSheet.imageUrl = it3
							addCardBottomSheet.verificationListener = BnplVerificationListener(fragment, option)
							addCardBottomSheet.setOnProceedClickListener { it1 ->
								onBnplProceed(fragment, paymentMode, position, it1)
							}
						}
					}
				}
				addCardBottomSheet.build().show()
			}
			PaymentType.CARD->{
				// Cards open as a separate fragment through the view model, tagged with
				// initiated_from = "Cards".
				val cardsFragment = CardsFragment()
				val bundle = Bundle().apply {
					putSerializable("initiated_from", "Cards")
				}
				cardsFragment.arguments = bundle
				fragment.viewModel?.loadFragment(cardsFragment, null)
			}
			else -> {
				// Covers the saved-options tile (null type) and any type not matched above.
				fragment.viewModel?.onDefaultTileClicked()
				fragment.viewModel?.openDefaultTile(fragment.requireActivity())
			}
		}

	}
}
