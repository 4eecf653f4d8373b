package com.payu.ui.model.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/** A sheet showing the layout it is made with; its listener wires the inflated views. */
class RoundedCornerBottomSheet : DialogFragment() {

    interface OnBottomSheetListener {
        fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet)
        fun handleBottomSheetClose()
    }

    private var listener: OnBottomSheetListener? = null

    fun setListener(listener: OnBottomSheetListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(requireArguments().getInt("layoutId"), container, false)
        listener?.getInflatedView(view, this)
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.handleBottomSheetClose()
    }

    companion object {
        fun newInstance(layoutId: Int) = RoundedCornerBottomSheet().apply {
            arguments = Bundle().apply { putInt("layoutId", layoutId) }
        }
    }
}
