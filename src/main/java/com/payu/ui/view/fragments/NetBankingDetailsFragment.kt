/*
 * Collects the bank account details for a net banking payment: account number, holder name, IFSC,
 * account type and, when shown, the verification mode. Focus, text and click listeners pass user
 * input to NetBankingDetailsViewModel, which validates it and publishes LiveData. observeViewModel
 * sends each LiveData to a companion helper that updates the matching view. Account type and
 * verification mode are picked in a RoundedCornerBottomSheet, and getInflatedView wires up its
 * content. An activity-scoped PaymentViewModel handles additional charges, the offer display and
 * offer changes, and onCreateView must bind views and create both view models before
 * observeViewModel runs.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.NetBankingDetailsViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory
import java.util.HashMap

/*
 * Payment Fragment for entering Net banking data
 */
internal class NetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener,
    View.OnClickListener, RoundedCornerBottomSheet.OnBottomSheetListener, TextWatcher {

    /**
     * Read from the "paymentModel" argument in onCreate. It is passed to the view model factory
     * and supplies the charges sent to the activity view model.
     */
    private var paymentModel: PaymentModel? = null
    private var accountNumberInput: EditText? = null
    private var ifscInput: EditText? = null
    private var ifscError: TextView? = null
    private var accountHolderInput: EditText? = null
    private var accountTypeInput: EditText? = null
    private var verificationModeInput: EditText? = null
    private var bankImage: ImageView? = null
    private var viewModel: NetBankingDetailsViewModel? = null
    private var activityViewModel: PaymentViewModel? = null
    private var accountNumberLayout: RelativeLayout? = null
    /**
     * Holds the most recently shown sheet. dismissBottomSheet closes only this instance.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var payButton: Button? = null
    /**
     * Text of the account-type radio button last checked in the sheet. It is passed to
     * payWithNetBanking and is kept between sheet openings.
     */
    private var selectedAccountType: String? = null
    /**
     * Id of that radio button, used to pre-check it when the account type sheet opens again.
     */
    private var selectedRadioId: Int? = null
    private var consentText: TextView? = null
    private var accountNumberMinLengthError: TextView? = null
    private var accountHolderLayout: RelativeLayout? = null
    private var ifscLayout: RelativeLayout? = null
    private var accountTypeLayout: RelativeLayout? = null
    private var ifscProgressBar: ProgressBar? = null
    private var accountNumberLabel: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: RelativeLayout? = null
    private var verificationModeContainer: LinearLayout? = null
    private var verificationModeLayout: RelativeLayout? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferLayout: RelativeLayout? = null

    /**
     * The LiveData observers call these helpers with the fragment as an argument. They write to
     * the fragment's view fields, which stay null until onCreateView binds them, so the ?. calls
     * skip unbound views.
     */
    companion object {
        /**
         * The colour arrives as Any?. A String means the primary-colour highlight, and its own
         * value is ignored: the helper is given the config primary colour with
         * one_payu_colorPrimary as the fallback. Any other value is cast to an Int colour
         * resource, so callers must send a non-null String or Int.
         */
        fun updateAccountHolderStroke(fragment: NetBankingDetailsFragment, color: Any?) {
            if (color is String) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.accountHolderLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(fragment.requireContext(), fragment.accountHolderLayout, color as Int)
            }
        }

        /**
         * The observed Boolean only toggles visibility. The title and description come from the
         * global InternalConfig.offerInfo.
         */
        fun updateOfferView(fragment: NetBankingDetailsFragment, hasOffer: Boolean) {
            if (hasOffer) {
                fragment.changeOfferLayout?.visibility = View.VISIBLE
                fragment.offerTitle?.text = InternalConfig.offerInfo?.title
                fragment.offerDetails?.text = InternalConfig.offerInfo?.description
            } else {
                fragment.changeOfferLayout?.visibility = View.GONE
            }
        }

        /**
         * A null or empty title leaves the layout's visibility unchanged, so this helper shows the
         * summary but never hides it.
         */
        fun updateSiSummaryTitle(fragment: NetBankingDetailsFragment, title: String?) {
            if (!title.isNullOrEmpty()) {
                fragment.siSummaryTitleLayout?.visibility = View.VISIBLE
                fragment.siSummaryTitle?.text = title
            }
        }

        /**
         * Fed from the view model's ifscVisibleText LiveData.
         */
        fun updateVerificationModeText(fragment: NetBankingDetailsFragment, mode: String?) {
            fragment.verificationModeInput?.setText(mode)
        }

        fun updateVerificationModeVisibility(fragment: NetBankingDetailsFragment, show: Boolean) {
            if (show) {
                fragment.verificationModeContainer?.visibility = View.VISIBLE
            } else {
                fragment.verificationModeContainer?.visibility = View.GONE
            }
        }

        /**
         * Follows the same String/Int rule as updateAccountHolderStroke.
         */
        fun updateVerificationModeStroke(fragment: NetBankingDetailsFragment, color: Any?) {
            if (color is String) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.verificationModeLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(
                    fragment.requireContext(),
                    fragment.verificationModeLayout,
                    color as Int
                )
            }
        }

        /**
         * The pay button starts disabled in onCreateView, and only this helper enables it again.
         */
        fun updatePayButtonState(fragment: NetBankingDetailsFragment, enable: Boolean) {
            if (enable) {
                ViewUtils.enableView(fragment.payButton)
            } else {
                ViewUtils.disableView(fragment.payButton)
            }
        }

        fun updateBankImage(fragment: NetBankingDetailsFragment, details: ImageDetails?) {
            ImageViewUtils.setImage(fragment.bankImage, details)
        }

        fun updateKeyboardVisibility(fragment: NetBankingDetailsFragment, show: Boolean) {
            if (show) {
                ViewUtils.showSoftKeyboard(fragment.activity)
            } else {
                ViewUtils.hideSoftKeyboard(fragment.activity)
            }
        }

        /**
         * Follows the same String/Int rule as updateAccountHolderStroke.
         */
        fun updateAccountNumberStroke(fragment: NetBankingDetailsFragment, color: Any?) {
            if (color is String) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.accountNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(
                    fragment.requireContext(),
                    fragment.accountNumberLayout,
                    color as Int
                )
            }
        }

        /**
         * The tag passed here later decides which branch getInflatedView wires up. layoutId is the
         * sheet layout that onClick set on the view model.
         */
        fun showAccountTypeBottomSheet(fragment: NetBankingDetailsFragment, layoutId: Int) {
            fragment.showBottomSheet(layoutId, "AccountType_Bottom_Sheet_Tag")
        }

        /**
         * Follows the same String/Int rule as updateAccountHolderStroke.
         */
        fun updateIfscStroke(fragment: NetBankingDetailsFragment, color: Any?) {
            if (color is String) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.ifscLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(fragment.requireContext(), fragment.ifscLayout, color as Int)
            }
        }

        /**
         * Visibility is driven by the view model's showAccountNumberMinLengthError LiveData.
         */
        fun updateMinLengthErrorVisibility(fragment: NetBankingDetailsFragment, show: Boolean) {
            if (show) {
                fragment.accountNumberMinLengthError?.visibility = View.VISIBLE
            } else {
                fragment.accountNumberMinLengthError?.visibility = View.GONE
            }
        }

        /**
         * Follows the same String/Int rule as updateAccountHolderStroke.
         */
        fun updateAccountTypeStroke(fragment: NetBankingDetailsFragment, color: Any?) {
            if (color is String) {
                ViewUtils.updateStrokeColor(
                    fragment.requireActivity(),
                    fragment.accountTypeLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(
                    fragment.requireContext(),
                    fragment.accountTypeLayout,
                    color as Int
                )
            }
        }

        /**
         * A hint reuses the same ifscError text view as showIfscError. It is tinted with the
         * configured primary colour, falling back to payu_color_0065ff. Whichever of the two
         * LiveData fires last decides the text and colour shown.
         */
        fun showIfscHint(fragment: NetBankingDetailsFragment, hint: String?) {
            fragment.ifscError?.text = hint
            ViewUtils.updateTextColor(
                fragment.requireContext(),
                fragment.ifscError,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.payu_color_0065ff
            )
            fragment.ifscError?.visibility = View.VISIBLE
        }

        /**
         * A null error hides the text view. onFocusChange relies on this to clear a stale message
         * when an invalid IFSC field gets focus again.
         */
        fun showIfscError(fragment: NetBankingDetailsFragment, error: String?) {
            if (error != null) {
                fragment.ifscError?.text = error
                fragment.ifscError?.setTextColor(
                    ContextCompat.getColor(
                        fragment.context!!,
                        R.color.payu_color_de350b
                    )
                )
                fragment.ifscError?.visibility = View.VISIBLE
            } else {
                fragment.ifscError?.visibility = View.GONE
            }
        }

        /**
         * The bar is tinted only when a primary colour is configured; otherwise it keeps its
         * layout colour.
         */
        fun updateIfscProgress(fragment: NetBankingDetailsFragment, loading: Boolean) {
            if (loading) {
                fragment.ifscProgressBar?.visibility = View.VISIBLE
                if (!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                    ViewUtils.changeProgressBarColor(
                        fragment.ifscProgressBar,
                        SdkUiInitializer.apiLayer?.config?.primaryColor
                    )
                }
            } else {
                fragment.ifscProgressBar?.visibility = View.GONE
            }
        }

        fun updateConsentVisibility(fragment: NetBankingDetailsFragment, show: Boolean) {
            if (show) {
                fragment.consentText?.visibility = View.VISIBLE
            } else {
                fragment.consentText?.visibility = View.GONE
            }
        }

        /**
         * A false value is ignored, so emitting false leaves any open sheet as it is.
         */
        fun onDismissBottomSheet(fragment: NetBankingDetailsFragment, dismiss: Boolean) {
            if (dismiss) {
                fragment.dismissBottomSheet()
            }
        }

        fun showVerificationModeBottomSheet(fragment: NetBankingDetailsFragment, layoutId: Int) {
            fragment.showBottomSheet(layoutId, "VerificationMode_Bottom_Sheet_Tag")
        }

        fun updateAccountNumberLabel(fragment: NetBankingDetailsFragment, label: String?) {
            fragment.accountNumberLabel?.text = label
        }
    }

    /**
     * The observers are tied to viewLifecycleOwner, so they are removed when the view is destroyed
     * and added again by the next onCreateView. If viewModel is null because the activity was not
     * usable, none of the view model's LiveData is observed.
     */
    private fun observeViewModel() {
        viewModel?.bankImage?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateBankImage(this, it) }
        viewModel?.openKeypadLiveData?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateKeyboardVisibility(this, it) }
        viewModel?.accountNumberStrokeColor?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateAccountNumberStroke(this, it) }
        viewModel?.openVerificationBottomSheet?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.showVerificationModeBottomSheet(this, it) }
        viewModel?.openAccountTypeBottomSheet?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.showAccountTypeBottomSheet(this, it) }
        viewModel?.enablePayButton?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updatePayButtonState(this, it) }
        viewModel?.dismissBottomSheet?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.onDismissBottomSheet(this, it) }
        viewModel?.showConsentMessage?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateConsentVisibility(this, it) }
        viewModel?.showAccountNumberMinLengthError?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateMinLengthErrorVisibility(this, it) }
        viewModel?.accountHolderStrokeColor?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateAccountHolderStroke(this, it) }
        viewModel?.ifscStrokeColor?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateIfscStroke(this, it) }
        viewModel?.accountTypeStrokeColor?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateAccountTypeStroke(this, it) }
        viewModel?.verificationModeStrokeColor?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateVerificationModeStroke(this, it) }
        viewModel?.isIfscLoading?.observe(viewLifecycleOwner) { NetBankingDetailsFragment.updateIfscProgress(this, it) }
        viewModel?.ifscError?.observe(viewLifecycleOwner) { NetBankingDetailsFragment.showIfscError(this, it) }
        viewModel?.ifscVerificationValidHint?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.showIfscHint(this, it) }
        viewModel?.accountNumberLabel?.observe(viewLifecycleOwner) { NetBankingDetailsFragment.updateAccountNumberLabel(this, it) }
        viewModel?.siSummaryTitle?.observe(viewLifecycleOwner) { NetBankingDetailsFragment.updateSiSummaryTitle(this, it) }
        viewModel?.ifscVisibleText?.observe(viewLifecycleOwner) { NetBankingDetailsFragment.updateVerificationModeText(this, it) }
        viewModel?.showVerificationMode?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateVerificationModeVisibility(this, it) }

        // The offer state comes from the activity-scoped view model, so changes made anywhere in
        // the activity reach this view.
        activityViewModel?.hasOfferAvailable?.observe(
            viewLifecycleOwner
        ) { NetBankingDetailsFragment.updateOfferView(this, it) }
    }

    /**
     * Nothing is typed into the account type and verification mode fields. A tap moves focus to
     * their layout, hides the keyboard and posts a sheet layout id. The id comes back through the
     * open…BottomSheet observers to showBottomSheet.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.et_account_type -> {
                accountTypeLayout?.requestFocus()
                viewModel?.openKeypadLiveData?.value = false
                viewModel?.apply {
                    openKeypadLiveData.value = false
                    openAccountTypeBottomSheet.value = R.layout.account_type_bottom_sheet_layout
                }
            }
            R.id.et_verification_mode -> {
                verificationModeLayout?.requestFocus()
                viewModel?.openKeypadLiveData?.value = false
                viewModel?.apply {
                    openKeypadLiveData.value = false
                    openVerificationBottomSheet.value = R.layout.mode_of_verification_type_bottom_sheet_layout
                }
            }
            // The verification mode is not passed here; the view model keeps it from
            // setVerificationMode.
            R.id.btnPay -> {
                if (ViewUtils.isInternetAvailable(context)) {
                    ViewUtils.dismissSnackBar()
                    viewModel?.payWithNetBanking(
                        accountHolderInput?.text.toString(),
                        accountNumberInput?.text.toString(),
                        ifscInput?.text.toString(),
                        selectedAccountType
                    )
                } else {
                    // Without a connection no payment is attempted. A network receiver is
                    // registered on the application context rather than on the fragment, and a
                    // snackbar tells the user.
                    NetworkManager.registerReceiver(context!!.applicationContext)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
            }
            // The change request goes to the activity-scoped view model; this fragment only shows
            // the result through hasOfferAvailable.
            R.id.changeOfferButton -> {
                activityViewModel?.changeOfferClicked()
            }
        }
    }

    /**
     * The sheet calls this with its inflated content. The tag picks the branch, and any tag other
     * than the verification one is treated as the account type sheet. Each branch records which
     * sheet is open through the two set…SheetShown flags, and both share the close-icon wiring at
     * the end.
     */
    override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {

        if (sheet.tag == "VerificationMode_Bottom_Sheet_Tag") {
            viewModel?.setAccountTypeSheetShown(false)
            viewModel?.setVerificationModeSheetShown(true)
            val rbNetBanking = view.findViewById<RadioButton>(R.id.rb_net_banking)
            val rbDebitCard = view.findViewById<RadioButton>(R.id.rb_debit_card)

            // With no saved mode, neither button is pre-checked. Any saved value other than
            // "NET_BANKING" checks the debit card button.
            if (!TextUtils.isEmpty(viewModel?.selectedVerificationMode)) {
                if (viewModel?.selectedVerificationMode == "NET_BANKING") {
                    rbNetBanking.isChecked = true
                    rbDebitCard.isChecked = false
                } else {
                    rbDebitCard.isChecked = true
                    rbNetBanking.isChecked = false
                }
            }
            // A click only records the mode; the sheet closes when the view model emits
            // dismissBottomSheet.
            rbNetBanking.setOnClickListener {
                viewModel?.setVerificationMode("NET_BANKING")
            }
            rbDebitCard.setOnClickListener {
                viewModel?.setVerificationMode("DEBIT_CARD")
            }
        } else {
            viewModel?.setVerificationModeSheetShown(false)
            viewModel?.setAccountTypeSheetShown(true)
            // The earlier choice is restored before the change listener is attached. As a result,
            // this check() does not run setAccountType or close the sheet just after it opens.
            if (selectedRadioId != null) {
                val rgAccountType = view.findViewById<RadioGroup>(R.id.rg_account_type)
                rgAccountType?.check(selectedRadioId as Int)
            }
            val rgAccountType = view.findViewById<RadioGroup>(R.id.rg_account_type)
            // A choice stores both the id and the button text and sends the text to the view
            // model. The text also goes into accountTypeInput, whose text watcher then runs
            // validateFields, and finally the sheet is asked to close.
            rgAccountType?.setOnCheckedChangeListener { group, checkedId ->
                selectedRadioId = checkedId
                val radioButton = group.findViewById<RadioButton>(checkedId)
                selectedAccountType = radioButton?.text?.toString()
                viewModel?.setAccountType(selectedAccountType)
                accountTypeInput?.setText(selectedAccountType)
                viewModel?.closeBottomSheet()
            }
        }
        // The close icon belongs to both sheet layouts and closes through the view model, not
        // directly.
        val ivCloseIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        ivCloseIcon?.setOnClickListener {
            viewModel?.closeBottomSheet()
        }
    }

    /**
     * numberOfFields receives a sheet layout id from the companion helpers and passes it unchanged
     * to newInstance. Nothing is shown when the activity is missing, finishing or destroyed. After
     * showing, the fragment registers as the listener so getInflatedView and
     * handleBottomSheetClose receive the sheet's callbacks.
     */
    private fun showBottomSheet(numberOfFields: Int, tag: String) {
        if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) {
            return
        }
        bottomSheet = RoundedCornerBottomSheet.newInstance(numberOfFields)
        bottomSheet?.show(requireActivity().supportFragmentManager, tag)
        bottomSheet?.setListener(this)
    }

    private fun dismissBottomSheet() {
        bottomSheet?.dismiss()
    }

    /**
     * Arguments are optional. Without them paymentModel stays null, and null reaches the view
     * model factory and the charge update.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            paymentModel = requireArguments().getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val _view = inflater.inflate(
            R.layout.add_net_banking_details_layout,
            container,
            false
        )
        accountNumberInput = _view.findViewById(R.id.et_account_number)
        accountHolderInput = _view.findViewById(R.id.et_account_holder_name)
        ifscInput = _view.findViewById(R.id.etIfsc)
        // The filters turn typed IFSC characters to upper case and cap the field at 11 characters,
        // so onIfscChanged never sees more than 11.
        ifscInput?.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(11))
        ifscError = _view.findViewById(R.id.tvIfscError)
        ifscProgressBar = _view.findViewById(R.id.pbfetchIfsc)
        accountTypeInput = _view.findViewById(R.id.et_account_type)
        bankImage = _view.findViewById(R.id.iv_bank_image)
        accountNumberLayout = _view.findViewById(R.id.rlAccountNumber)
        payButton = _view.findViewById(R.id.btnPay)
        consentText = _view.findViewById(R.id.tv_consent_text)
        accountNumberMinLengthError = _view.findViewById(R.id.tvAccountNumberMinLengthError)
        accountHolderLayout = _view.findViewById(R.id.rlAccountHolderName)
        ifscLayout = _view.findViewById(R.id.rlIfsc)
        accountTypeLayout = _view.findViewById(R.id.rlAccountType)
        accountNumberLabel = _view.findViewById(R.id.tvAccountNumberLabel)
        verificationModeLayout = _view.findViewById(R.id.rlVerificationMode)
        verificationModeContainer = _view.findViewById(R.id.llVerificationMode)
        verificationModeInput = _view.findViewById(R.id.et_verification_mode)
        siSummaryTitle = _view.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = _view.findViewById(R.id.tv_si_summary_title_layout)

        offerTitle = _view.findViewById(R.id.tvOfferTitle)
        offerDetails = _view.findViewById(R.id.tvOfferDetails)
        changeOfferButton = _view.findViewById(R.id.changeOfferButton)
        changeOfferLayout = _view.findViewById(R.id.changeOfferOption)

        changeOfferButton?.setOnClickListener(this)

        // Pay starts disabled until the enablePayButton observer turns it on.
        ViewUtils.disableView(payButton)
        // Typed fields get focus and text listeners, while the sheet-driven fields get click
        // listeners. accountTypeInput also gets the text watcher, so a choice made in the sheet
        // re-runs validateFields.
        accountNumberInput?.onFocusChangeListener = this
        accountHolderInput?.onFocusChangeListener = this
        ifscInput?.onFocusChangeListener = this
        accountTypeInput?.setOnClickListener(this)
        verificationModeInput?.setOnClickListener(this)
        accountNumberInput?.addTextChangedListener(this)
        accountHolderInput?.addTextChangedListener(this)
        ifscInput?.addTextChangedListener(this)
        accountTypeInput?.addTextChangedListener(this)
        payButton?.setOnClickListener(this)
        // The button background follows the config primary colour, falling back to
        // one_payu_colorPrimary. The button text follows the config base text colour.
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(
            payButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor
        )
        // The factory receives this map with the model under the "paymentModel" key.
        val bundle = HashMap<String, Any?>()
        bundle["paymentModel"] = paymentModel
        // Both view models are created only while the activity is usable. Otherwise both stay
        // null, and every viewModel?. and activityViewModel?. call in this fragment does nothing.
        if (activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
            // Scoped to this fragment through ViewModelProvider(this).
            viewModel = ViewModelProvider(this,
                ViewModelFactory(
                    requireActivity().application,
                    bundle
                )
            )[NetBankingDetailsViewModel::class.java]

            // Scoped to the host activity, so the same instance is shared with the activity and
            // its other fragments.
            activityViewModel =
                activity?.let { ViewModelProvider(it)[PaymentViewModel::class.java] }
                    ?: throw Exception("Invalid Activity")
            // Passes the payment option's additional charge and GST, plus whether
            // Utils.isEnachPayment accepts the payment type.
            activityViewModel?.updateAdditionalCharges(
                paymentModel?.paymentOption?.additionalCharge,
                paymentModel?.paymentOption?.gst,
                Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType)
            )
        }

        // The account number field starts focused. The view model is told about that focus
        // directly rather than through the focus listener.
        observeViewModel()
        accountNumberInput?.requestFocus()
        viewModel?.onAccountNumberFocusChanged(true)
        return _view
    }

    /**
     * Any focus change clears both sheet-shown flags first, so once a text field takes focus the
     * view model no longer treats a sheet as open.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        viewModel?.setAccountTypeSheetShown(false)
        viewModel?.setVerificationModeSheetShown(false)

        when (view?.id) {
            // The account number field leaves its stroke and validation to the view model and
            // passes the current text along with the focus flag.
            R.id.et_account_number -> {
                viewModel?.onAccountNumberFocusChanged(hasFocus)
                viewModel?.onAccountNumberChanged(accountNumberInput?.text?.toString(), hasFocus)
            }
            // On focus, the keyboard is shown and the stroke is highlighted. For example, a
            // configured primary colour "#FF0000" is a String and takes the primary-colour branch
            // of updateAccountHolderStroke. With no colour configured, the Int
            // one_payu_colorPrimary takes the Int branch. On blur, the keyboard is hidden and the
            // stroke is chosen by isAccountHolderNameValid.
            R.id.et_account_holder_name -> {
                viewModel?.run {
                    if (hasFocus) {
                        openKeypadLiveData.value = true
                        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                            accountHolderStrokeColor.value = R.color.one_payu_colorPrimary
                        } else {
                            accountHolderStrokeColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                        }
                    } else {
                        openKeypadLiveData.value = false
                        if (isAccountHolderNameValid) {
                            accountHolderStrokeColor.value = R.color.payu_color_338f9dbd
                        } else {
                            accountHolderStrokeColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }
            R.id.etIfsc -> {
                viewModel?.run {
                    if (hasFocus) {
                        // An invalid IFSC gets its message cleared when focused again (null hides
                        // it), so the user can edit it. Leaving the field while the code is
                        // invalid sets the invalid-IFSC message and the payu_color_de350b stroke,
                        // the same colour showIfscError uses for text.
                        if (!isIfscValid) {
                            ifscError.value = null
                        }
                        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                            ifscStrokeColor.value = R.color.one_payu_colorPrimary
                        } else {
                            ifscStrokeColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                        }
                    } else {
                        if (isIfscValid) {
                            ifscStrokeColor.value = R.color.payu_color_338f9dbd
                        } else {
                            ifscError.value = applicationContext.getString(R.string.payu_invalid_ifsc_code)
                            ifscStrokeColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }
        }
    }

    /**
     * Only afterTextChanged does work; the other two callbacks exist because TextWatcher requires
     * them.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * One watcher serves four fields, so the changed field is found by focus rather than from the
     * Editable argument. When none of the three text fields has focus, as after onClick moves
     * focus to accountTypeLayout, only validateFields runs. validateFields runs after every change
     * in any of the four fields.
     */
    override fun afterTextChanged(s: Editable?) {
        // The checks run in the order account number, IFSC, holder name. Only one view can hold
        // focus at a time, so at most one per-field update runs.
        if (accountNumberInput!!.hasFocus()) {
            viewModel?.onAccountNumberChanged(
                accountNumberInput?.text?.toString(),
                accountNumberInput!!.hasFocus()
            )
        } else if (ifscInput!!.hasFocus()) {
            viewModel?.onIfscChanged(ifscInput?.text.toString())
        } else if (accountHolderInput!!.hasFocus()) {
            viewModel?.onAccountHolderNameChanged(accountHolderInput?.text?.toString())
        }
        viewModel?.validateFields()
    }

    /**
     * Called when a sheet closes. It sets the activity window's soft input mode to keep the
     * keyboard hidden.
     */
    override fun handleBottomSheetClose() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }


}
