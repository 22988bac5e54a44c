/*
 * Forwards screen-on broadcasts to PreloadAdCachePool.onScreenOn(). Any other action, or a null
 * intent, is ignored.
 */
package ad.utils

import ad.preload.PreloadAdCachePool
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenReceiver : BroadcastReceiver() {
   override fun onReceive(context: Context?, intent: Intent?) {
      if (Intent.ACTION_SCREEN_ON == intent?.action) {
         // 屏幕点亮
         PreloadAdCachePool.onScreenOn()
      }
   }
}
