/*
 * Restarts a given animated vector drawable each time its animation ends, so the view it draws
 * into shows an endless loop.
 */
package com.payu.threedsui.utils

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class LogoAnimationCallback(
    private val view: AppCompatImageView,
    private val logoDrawable: AnimatedVectorDrawableCompat
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        // The restart is posted to the view's message queue, so it runs after this end callback
        // has returned rather than inside it.
        view.post { LogoAnimationCallback.startDrawable(logoDrawable) }
    }

    companion object {
        private fun startDrawable(logoDrawable: AnimatedVectorDrawableCompat) {
            logoDrawable.start()
        }
    }
}
