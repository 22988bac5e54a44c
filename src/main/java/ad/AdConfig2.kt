/*
 * Holds the library's global log switch, which stays off until the host turns it on.
 */
package ad

/**
 * 广告库全局开关，由宿主应用设置
 */
object AdConfig2 {
    /**
     * 是否输出日志，默认关闭
     */
    var logEnabled = false

    fun isLogEnabled() = logEnabled
}
