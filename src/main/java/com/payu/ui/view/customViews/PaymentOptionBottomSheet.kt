package com.payu.ui.view.customViews

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.ImageDetails
import com.payu.ui.R
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.ViewUtils

/**
 * The sheet of a payment mode tile: title, text, image, an input to verify (VPA, phone) when the
 * mode has a [BottomSheetVerificationListener], and Proceed (enabled as [Builder.proceedEnabled] says).
 */
class PaymentOptionBottomSheet : DialogFragment() {

    private var builder: Builder? = null

    class Builder(val fragmentManager: FragmentManager, val host: LifecycleOwner) {
        var title: String? = null
        var inputText: String? = null
        var errorText: String? = null
        var inputHint: String? = null
        var subText: String? = null
        var imageUrl: String? = null
        var description: String? = null
        var isEligible = true
        var icon: Drawable? = null
        var verificationListener: BottomSheetVerificationListener? = null
        val proceedEnabled = MutableLiveData(true)
        var onProceed: ((View?) -> Unit)? = null

        fun setOnProceedClickListener(listener: (View?) -> Unit): Builder {
            onProceed = listener
            return this
        }

        fun build() = PaymentOptionBottomSheet().also { it.builder = this }
    }

    fun show() = show(builder!!.fragmentManager, "PaymentOptionBottomSheet")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_option_bottom_sheet, container, false)
        val b = builder ?: return view.also { dismiss() }
        view.findViewById<TextView>(R.id.tvSheetTitle).text = b.title
        view.findViewById<TextView>(R.id.tvSheetSubText).text = b.description ?: b.subText
        val image = view.findViewById<ImageView>(R.id.ivSheetIcon)
        if (b.icon != null) image.setImageDrawable(b.icon) else ImageViewUtils.setImage(image, ImageDetails(b.imageUrl, R.drawable.payu_bank_placeholder))
        val message = view.findViewById<TextView>(R.id.tvSheetMessage)
        message.text = b.errorText
        val proceed = view.findViewById<Button>(R.id.btnProceed)
        b.proceedEnabled.observe(viewLifecycleOwner) { if (it) ViewUtils.enableView(proceed) else ViewUtils.disableView(proceed) }
        proceed.setOnClickListener {
            b.onProceed?.invoke(it)
            dismiss()
        }
        val input = view.findViewById<EditText>(R.id.etPhoneAndUPI)
        val verify = view.findViewById<Button>(R.id.btnVerify)
        val verification = b.verificationListener
        if (verification == null) {
            input.visibility = View.GONE
            verify.visibility = View.GONE
            return view
        }
        input.hint = b.inputHint
        input.setText(b.inputText)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                b.proceedEnabled.value = false
                message.text = null
            }
        })
        verify.setOnClickListener {
            verification.onClick(view, object : VerificationResultListener {
                override fun onResult(result: VerificationResult) {
                    b.proceedEnabled.value = result.isValid
                    message.text = if (result.isValid) result.successMessage else result.errorMessage
                }
            })
        }
        return view
    }
}
