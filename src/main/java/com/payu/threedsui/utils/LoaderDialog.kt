/*
 * Shows a full-screen dialog in an AppCompat light theme without an action bar, holding an
 * animated vector logo that loops because a callback restarts it each time it ends. The back
 * button can dismiss the dialog, but a tap outside cannot.
 */
package com.payu.threedsui.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.threedsui.R

class LoaderDialog(context: Context) : Dialog(context, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null, false)
        setContentView(view)
        val payuLogoLoader = view.findViewById<AppCompatImageView>(R.id.payu_progress_loader)
        // The animation starts during construction, before the dialog is shown.
        startLogoAnimation(payuLogoLoader, R.drawable.threeds_payu_logo)
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }

    /**
     * If create returns null for the resource, the view gets a null drawable, and no callback or
     * animation is set up.
     */
    fun startLogoAnimation(view: AppCompatImageView, resId: Int) {
        val logoDrawable = AnimatedVectorDrawableCompat.create(view.context, resId)
        // Restarts the animation each time it ends so the logo keeps looping
        logoDrawable?.registerAnimationCallback(LogoAnimationCallback(view, logoDrawable))
        view.setImageDrawable(logoDrawable)
        logoDrawable?.start()
    }
}
