package ad.utils

/**
 * APK下载过程回调
 */
abstract class DownloadApkCallback {
    /** 开始下载 */
    abstract fun onDownloadStart()

    /** 下载失败后重试，retryCount 为第几次重试 */
    abstract fun onRetryFail(errorCode: Int, retryCount: Int, errorMessage: String)

    /** 下载完成 */
    abstract fun onDownloadFinish()

    /** 重试后仍然失败 */
    abstract fun onDownloadFail(errorCode: Int, errorMessage: String)

    /** 开始安装 */
    abstract fun onInstallStart()
}
