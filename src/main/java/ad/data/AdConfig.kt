package ad.data

/**
 * 广告位配置
 */
data class AdConfig(
    /** 广告位id */
    val posid: String,
    /** 广告类型，决定由哪个生产者加载 */
    val adtype: String,
    /** 预加载次数 */
    val preload: Int? = null,
    /** 失败后剩余的重试次数，每次重试减一 */
    var preapply: Int? = null,
    /** 广告宽度（dp） */
    val width: Int? = null,
    /** 广告高度（dp） */
    val height: Int? = null,
)
