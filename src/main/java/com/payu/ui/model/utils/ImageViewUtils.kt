package com.payu.ui.model.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.payu.base.models.ImageDetails
import java.net.URL
import kotlin.concurrent.thread

object ImageViewUtils {

    fun setImage(imageView: ImageView?, details: ImageDetails?) {
        if (details?.image != null) imageView?.setImageResource(details.image) else imageView?.setImageDrawable(null)
        val url = details?.imageUrl
        if (imageView == null || url.isNullOrEmpty()) return
        thread {
            val bitmap = try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
            if (bitmap != null) imageView.post { imageView.setImageBitmap(bitmap) }
        }
    }
}
