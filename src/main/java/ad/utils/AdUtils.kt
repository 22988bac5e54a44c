/*
 * Small shared helpers: the library's private preferences file and a background image load.
 */
package ad.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 广告库的本地存储
 */
fun getKueSharedPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("kue_ad", Context.MODE_PRIVATE)

/**
 * 在后台线程下载图片，再设置到 imageView
 */
fun loadImage(imageView: ImageView, url: String) {
    // The download and decode run on an IO thread, and post hands the bitmap to the view's UI
    // thread. A failure is only logged.
    GlobalScope.launch(Dispatchers.IO) {
        try {
            val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            imageView.post { imageView.setImageBitmap(bitmap) }
        } catch (e: Exception) {
            AdLog.tag("AdUtils").errorWithMessage(e, "load image %s failed", url)
        }
    }
}
