/*
 * Decides between waking an installed app and downloading it. checkAndDownload runs exactly one of
 * its callbacks at once, and wakeApp starts the app itself.
 */
package ad.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * 检查应用是否已安装，已安装则唤醒
 */
object DownloadAPKReceiver {

    /**
     * 已安装时调用 startCallback，否则调用 failureCallback 开始下载
     */
    fun checkAndDownload(
        context: Context,
        wake: String,
        packageName: String,
        failureCallback: () -> Unit,
        startCallback: (Context) -> Unit,
    ) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the only not-installed signal used here.
        val installed = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        AdLog.tag("DownloadAPKReceiver").debug("packageName=$packageName , installed=$installed , wake=$wake")
        if (installed) startCallback(context) else failureCallback()
    }

    /**
     * 唤醒应用：优先使用 deeplink，否则使用应用的启动页
     */
    fun wakeApp(wake: String, context: Context, packageName: String, newTask: Boolean) {
        val intent = if (wake.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(wake))
        } else {
            // An app with no launch activity leaves nothing to start, so the method returns
            // without doing anything.
            context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (newTask || context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
