package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

/** The L1 screen: a tile per payment mode of the merchant; a click goes to [PaymentModeClickHandler]. */
class PaymentOptionsFragment : Fragment() {

    var viewModel: PaymentViewModel? = null
    val screenName: String? = "L1 Payment Options"
    val bottomSheetHost: LifecycleOwner get() = viewLifecycleOwner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_payment_options, container, false)
        viewModel = ViewModelProvider(requireActivity())[PaymentViewModel::class.java]
        val tiles = view.findViewById<LinearLayout>(R.id.llPaymentModes)
        val clickHandler = PaymentModeClickHandler(this)
        SdkUiInitializer.apiLayer?.paymentModes?.forEachIndexed { position, mode ->
            val tile = inflater.inflate(R.layout.payu_payment_mode_tile, tiles, false)
            tile.findViewById<TextView>(R.id.tvTileName).text = mode.name
            tile.findViewById<TextView>(R.id.tvTileSubText).text = mode.l1OptionSubText
            tile.setOnClickListener {
                viewModel?.selectedPaymentMode = mode
                clickHandler(it, mode, position)
            }
            tiles.addView(tile)
        }
        return view
    }
}
