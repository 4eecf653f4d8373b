package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardInputWatcher
import java.util.Calendar

typealias CardsFragment = CardDetailsFragment

/** The card screen: number and expiry formatted by [CardInputWatcher]; Pay sends the card once both are valid. */
class CardDetailsFragment : Fragment() {

    private var cardNumber = ""
    private var expiry = ""
    private var payButton: Button? = null
    private lateinit var cardWatcher: CardInputWatcher

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_card_details, container, false)
        val cardInput = view.findViewById<EditText>(R.id.et_add_card)
        cardWatcher = CardInputWatcher(cardInput, 5, ' ', this)
        cardInput.addTextChangedListener(cardWatcher)
        val expiryInput = view.findViewById<EditText>(R.id.etExpiry)
        expiryInput.addTextChangedListener(CardInputWatcher(expiryInput, 3, '/', this))
        payButton = view.findViewById(R.id.btnPay)
        ViewUtils.disableView(payButton)
        payButton?.setOnClickListener { pay() }
        return view
    }

    fun onInputChanged(text: String, viewId: Int?) {
        if (viewId == R.id.et_add_card) cardNumber = text.replace(" ", "") else expiry = text
        if (isCardNumberValid() && isExpiryValid()) ViewUtils.enableView(payButton) else ViewUtils.disableView(payButton)
    }

    private fun isCardNumberValid(): Boolean {
        if (!Utils.isValidNumberFormat(cardNumber) || cardNumber.length != if (cardWatcher.isAmex) 15 else 16) return false
        val sum = cardNumber.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> d / 10 + d % 10 } else it } }.sum()
        return sum % 10 == 0
    }

    private fun isExpiryValid(): Boolean {
        if (!expiry.matches(Regex("(0[1-9]|1[0-2])/\\d\\d"))) return false
        val now = Calendar.getInstance()
        val year = 2000 + expiry.substring(3).toInt()
        return year > now.get(Calendar.YEAR) || (year == now.get(Calendar.YEAR) && expiry.substring(0, 2).toInt() > now.get(Calendar.MONTH))
    }

    private fun pay() {
        val option = PaymentOption()
        option.paymentType = PaymentType.CARD
        option.otherParams = hashMapOf("pg" to "cc", "ccnum" to cardNumber, "ccexpmon" to expiry.substring(0, 2), "ccexpyr" to "20" + expiry.substring(3))
        SdkUiInitializer.apiLayer?.updatePaymentState(Utils.getPaymentModel(option, null), ViewUtils.getToolbar(requireContext(), null))
    }
}
