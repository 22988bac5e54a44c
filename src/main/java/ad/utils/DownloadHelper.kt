/*
 * Keeps a shared list of DownloadApkUtils instances and passes every DownloadManager completion
 * broadcast to all of them. Completions only arrive after registerDownloadReceiver has been
 * called.
 */
package ad.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 广播接收汇总
 */
object DownloadHelper {
    /**
     * 已注册的下载任务
     */
    private val apkUtilsList = CopyOnWriteArrayList<DownloadApkUtils>()

    /**
     * 下载完成广播
     */
    private val downloadCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every registered instance is notified of each completion; CopyOnWriteArrayList lets
            // an instance be removed during this loop without a ConcurrentModificationException.
            for(apkUtils in apkUtilsList){
                apkUtils.onDownloadComplete()
            }
        }
    }

    fun removeApkUtils(apkUtils: DownloadApkUtils){
        apkUtilsList.remove(apkUtils)
    }

    /**
     * 注册全局下载广播
     */
    fun registerDownloadReceiver(mContext: Context) {
        mContext.registerReceiver(downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    fun addApkUtils(apkUtils: DownloadApkUtils){
        apkUtilsList.add(apkUtils)
    }

}
