/*
 * Keeps the context that the whole library reads and gives access to the activity on screen. init
 * must run before anything reads context.
 */
package ad

import ad.utils.DownloadHelper
import ad.utils.ScreenReceiver
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.android.sdk.lib.common.BaseActivity

/**
 * 广告库入口：宿主应用在启动时传入上下文
 */
@SuppressLint("StaticFieldLeak")
object AdViewFactory {
    /**
     * 广告库使用的应用上下文
     */
    lateinit var context: Context
        private set

    /**
     * 保存上下文，并注册亮屏广播和下载完成广播
     */
    fun init(context: Context) {
        // Keeping the application context rather than the one passed in means this long-lived
        // object never holds an Activity.
        this.context = context.applicationContext
        this.context.registerReceiver(ScreenReceiver(), IntentFilter(Intent.ACTION_SCREEN_ON))
        DownloadHelper.registerDownloadReceiver(this.context)
    }

    /**
     * 当前展示的Activity
     */
    fun activity(): Activity = BaseActivity.getCurrentActivity()
        ?: throw IllegalStateException("no activity is showing")
}
