/*
 * Keeps one ad ready per slot. The host registers a producer factory for each ad type, and preload
 * picks or creates the slot's producer and starts it. The loaded ad is stored under the slot id,
 * and takeCache hands it out once. Every preloaded config is remembered, so a screen-on can
 * preload again each slot whose ad was taken.
 */
package ad.preload

import ad.data.AdConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * 预加载广告缓存池
 */
object PreloadAdCachePool {
    /**
     * 各广告类型的生产者构造方法，由接入方注册
     */
    private val producerFactories = ConcurrentHashMap<String, () -> BaseAdProducer>()

    /**
     * 各广告位正在使用的生产者
     */
    private val producers = ConcurrentHashMap<String, BaseAdProducer>()

    /**
     * 预加载过的广告位配置
     */
    private val configs = ConcurrentHashMap<String, AdConfig>()

    /**
     * 已缓存的广告
     */
    private val caches = ConcurrentHashMap<String, Any>()

    fun registerProducer(adtype: String, factory: () -> BaseAdProducer) {
        producerFactories[adtype] = factory
    }

    /**
     * 预加载广告：可复用时沿用该广告位的生产者，否则按广告类型新建
     */
    fun preload(config: AdConfig) {
        configs[config.posid] = config
        // An unregistered type returns here, but the config saved above still lets screen-on retry
        // the slot.
        val producer = producers[config.posid]?.takeIf { it.canReuse }
            ?: producerFactories[config.adtype]?.invoke()?.also { producers[config.posid] = it }
            ?: return
        producer.startPreload(config)
    }

    fun addCache(config: AdConfig, ad: Any) {
        caches[config.posid] = ad
    }

    /**
     * 取出缓存的广告用于展示，取出后缓存清空
     */
    fun takeCache(posid: String): Any? = caches.remove(posid)

    /**
     * 亮屏时重新预加载缓存为空的广告位
     */
    fun onScreenOn() {
        // Example: p5 and p6 are cached and p5 is taken, so only p5 is preloaded again.
        configs.values.filter { !caches.containsKey(it.posid) }.forEach { preload(it) }
    }
}
