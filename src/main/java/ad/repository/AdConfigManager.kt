/*
 * Sends each ad event as a fire-and-forget GET to reportURL. Every public method names an event
 * and its fields, and report turns them into the request's query data. Nothing is awaited or
 * retried, and a failure only reaches the HTTP client's log.
 */
package ad.repository

/**
 * 广告事件上报：每个事件带上其字段，发送到宿主设置的上报地址
 */
object AdConfigManager {
    /**
     * 上报地址，由宿主应用设置
     */
    var reportURL = ""

    private fun report(event: String, vararg fields: Pair<String, Any?>) {
        AdRepository.http.get {
            // reportURL is read when report is called. An event sent before the host sets it goes
            // to the empty address, which fails to parse as a URL and is only logged.
            baseURL = reportURL
            // The event comes first, then the fields in call order. Each value goes through
            // toString, so a null errorCode becomes the text null. Example: reportPreTimeOut("p3")
            // sends event=pre_timeout&posid=p3.
            data = mapOf("event" to event) + fields.map { it.first to it.second.toString() }
        }
    }

    fun reportPreApply(cacheNum: Int, posid: String, adtype: String) =
        report("pre_apply", "cacheNum" to cacheNum, "posid" to posid, "adtype" to adtype)

    fun reportPreTimeOut(posid: String) = report("pre_timeout", "posid" to posid)

    fun reportPreFail(errorCode: Int?, errorMessage: String?, posid: String, adtype: String) =
        report("pre_fail", "errorCode" to errorCode, "errorMessage" to errorMessage, "posid" to posid, "adtype" to adtype)

    fun reportPreApplySuccess(preloadCount: Int, loadMode: Int, posid: String, adtype: String) =
        report("pre_success", "preloadCount" to preloadCount, "loadMode" to loadMode, "posid" to posid, "adtype" to adtype)

    fun reportZhiKeVideo(downloadFrom: String, sspName: String, strategyId: Int, action: String) =
        report("zhike_video", "from" to downloadFrom, "sspName" to sspName, "strategyId" to strategyId, "action" to action)

    fun reportDownloadStart(sspName: String, strategyId: Int) =
        report("download_start", "sspName" to sspName, "strategyId" to strategyId)

    fun reportRetryFail(sspName: String, strategyId: Int, errorCode: Int, errorMessage: String, retryCount: Int) =
        report("download_retry_fail", "sspName" to sspName, "strategyId" to strategyId, "errorCode" to errorCode,
            "errorMessage" to errorMessage, "retryCount" to retryCount)

    fun reportDownloadFinish(sspName: String, strategyId: Int) =
        report("download_finish", "sspName" to sspName, "strategyId" to strategyId)

    fun reportDownloadFail(sspName: String, strategyId: Int, errorCode: Int, errorMessage: String) =
        report("download_fail", "sspName" to sspName, "strategyId" to strategyId, "errorCode" to errorCode,
            "errorMessage" to errorMessage)

    fun reportInstallStart(sspName: String, strategyId: Int) =
        report("install_start", "sspName" to sspName, "strategyId" to strategyId)
}
