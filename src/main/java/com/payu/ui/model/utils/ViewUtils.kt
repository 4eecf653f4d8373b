package com.payu.ui.model.utils

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.ui.R
import java.lang.ref.WeakReference

object ViewUtils {

    private var snackBar: WeakReference<View>? = null

    private fun color(context: Context, color: String?, defaultColor: Int): Int =
        if (color.isNullOrEmpty()) ContextCompat.getColor(context, defaultColor) else Color.parseColor(color)

    fun updateStrokeColor(context: Context, view: View?, color: String?, defaultColor: Int) {
        (view?.background?.mutate() as? GradientDrawable)?.setStroke(2, color(context, color, defaultColor))
    }

    fun updateStrokeColor(context: Context, view: View?, colorRes: Int) = updateStrokeColor(context, view, null, colorRes)

    fun updateTextColor(context: Context, view: TextView?, color: String?, defaultColor: Int) {
        view?.setTextColor(color(context, color, defaultColor))
    }

    fun updateBackgroundColor(context: Context, view: View?, color: String?, defaultColor: Int) {
        view?.setBackgroundColor(color(context, color, defaultColor))
    }

    fun updateButtonTextColor(button: Button?, color: String?) {
        if (!color.isNullOrEmpty()) button?.setTextColor(Color.parseColor(color))
    }

    fun changeProgressBarColor(progressBar: ProgressBar?, color: String?) {
        progressBar?.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(color))
    }

    fun enableView(view: View?) {
        view?.isEnabled = true
        view?.alpha = 1f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = 0.5f
    }

    fun showSoftKeyboard(activity: Activity?) {
        val focused = activity?.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideSoftKeyboard(activity: Activity?) = hideSoftKeyboardFromToken(activity, activity?.currentFocus)

    fun hideSoftKeyboardFromToken(activity: Activity?, view: View?) {
        val token = view?.windowToken ?: return
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
    }

    fun isInternetAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** Shows [message] with its icon at the bottom of the activity until [dismissSnackBar]. */
    fun showSnackBar(message: String, drawable: Int, activity: Activity?) {
        val content = activity?.findViewById<FrameLayout>(android.R.id.content) ?: return
        dismissSnackBar()
        val bar = TextView(activity)
        bar.id = R.id.payu_snack_bar
        bar.text = message
        bar.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
        content.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        snackBar = WeakReference(bar)
    }

    fun dismissSnackBar() {
        snackBar?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = null
    }

    /** The toolbar title of the next screen, with the option's fee if it has one. */
    fun getToolbar(context: Context, additionalCharge: Double?): String =
        if (additionalCharge != null && additionalCharge > 0) context.getString(R.string.payu_toolbar_fee, additionalCharge)
        else context.getString(R.string.payu_checkout_title)
}
