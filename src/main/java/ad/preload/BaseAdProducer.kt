/*
 * Base for ad preload producers. startPreload stores the config, limits the preload count, reports
 * the request, works out the ad width and height in logical pixels, and starts a two-second
 * timeout check. onAdLoaded, or onPreloadSuccess followed by cacheAd, marks success and clears
 * canReuse, which stops the timeout report. onLoadFailed reports the error and may preload again
 * while contentObj.preapply stays positive. contentObj is lateinit, so startPreload must run
 * before any of these callbacks.
 */
package ad.preload

import ad.AdViewFactory
import ad.data.AdConfig
import ad.repository.AdConfigManager
import android.app.Activity
import android.content.res.Resources
import android.util.Log
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import selviria.ad.R

/**
 * 广告生产者(抽象类) 由该类拓展构造对应的广告生产者类型
 */
abstract class BaseAdProducer {
    companion object {
        val TAG = "adPreload"

        /**
         * 广告等待状态
         */
        const val STATE_IDLE = 0

        /**
         * 广告申请中
         */
        const val STATE_PENDING = 1

        /**
         * 广告申请到广告
         */
        const val STATE_LOADED = 2

        /**
         * 广告加载超时时间
         */
        const val RETRY_DELAY_MILLIS = 1000L * 2
    }

    /**
     * 广告内容对象
     */
    lateinit var contentObj :AdConfig

    /**
     * 广告状态
     */
    var loadState = STATE_IDLE

    /**
     * 错误码
     */
    var errorCode :Int? = null

    /**
     * 错误信息
     */
    var errorMessage :String?= ""

    /**
     * 广告id
     */
    var posid = ""

    /**
     * 是否可复用,为false不再复用
     * 请求成功后被重置
     */
    var canReuse = true

    /**
     * 广告宽度（predm）
     */
    var width = 0f

    /**
     * 广告高度（predm）
     */
    var height = 0f

    /**
     * 广告加载成功回调
     */
    var adLoadedCallback : ()->Unit = {}

    /**
     * 通知请求超时信息
     */
    var adTimeoutCallback: () -> Unit = {
        AdConfigManager.reportPreTimeOut(posid)
    }

    /**
     * 当前预加载的次数
     */
    var preloadCount = 0

    /**
     * 加载的模式，默认为1
     */
    var loadMode = 1

    /**
     * 获取默认的广告宽高，子类可重写
     * 此处不要实现其他业务逻辑，应该由子类实现业务逻辑
     */
    open fun getDpSize(dm: Resources):Pair<Float,Float>{
        // The default size comes from the dp_300 and dp_260 dimension resources, converted from
        // pixels by ScreenUtils.px2LogicalPx.
        val widthDp = ScreenUtils.px2LogicalPx(dm.getDimension(R.dimen.dp_300))
        val heightDp = ScreenUtils.px2LogicalPx(dm.getDimension(R.dimen.dp_260))
        return Pair(widthDp,heightDp)
    }

    /**
     * 开始预加载广告
     */
    open fun startPreload(contentObj: AdConfig){
        this.contentObj = contentObj
        loadState = STATE_IDLE
        posid = contentObj.posid

        // 预加载次数默认1次，最多3次
        var cacheNum = contentObj.preload ?: 1
        // A null preload becomes 1 and values above 3 are cut to 3, so 5 becomes 3; zero or
        // negative values pass through unchanged.
        if (cacheNum > 3){
            cacheNum = 3
        }

        // 上报实际申请的预加载配置
        AdConfigManager.reportPreApply(cacheNum,posid,contentObj.adtype)

        //动态获取宽高
        val widthDp = contentObj.width ?: 0
        val heightDp = contentObj.height ?: 0
        val dm = AdViewFactory.context.resources
        // Start from the getDpSize defaults; the config width and height below replace them only
        // when positive and not 400 for width or 300 for height.
        width = getDpSize(dm).first
        height = getDpSize(dm).second
        //宽度非400、高度非300时重新计算宽高
        if (widthDp > 0 && widthDp != 400){
            //按名称查找尺寸资源
            var resId = dm.getIdentifier("dp_$widthDp", "dimen", AdViewFactory.context.packageName)
            // If no dp_<width> resource exists, the leading digit picks a fallback. For example,
            // 550 maps to dp_500, and 350 or 1000 falls to dp_720 through else.
            if (resId <= 0){
                resId = when{
                    widthDp.toString().startsWith("4") ->{
                        R.dimen.dp_468
                    }
                    widthDp.toString().startsWith("5") ->{
                        R.dimen.dp_500
                    }
                    widthDp.toString().startsWith("6") ->{
                        R.dimen.dp_640
                    }
                    else ->{
                        R.dimen.dp_720
                    }
                }
            }
            width = ScreenUtils.px2LogicalPx(dm.getDimension(resId))
        }
        // Same lookup for height, where 300 keeps the default height.
        if (heightDp > 0 && heightDp != 300){
            //按名称查找尺寸资源
            var resId = dm.getIdentifier("dp_$heightDp", "dimen", AdViewFactory.context.packageName)
            if (resId <= 0){
                resId = when{
                    heightDp.toString().startsWith("4") ->{
                        R.dimen.dp_468
                    }
                    heightDp.toString().startsWith("5") ->{
                        R.dimen.dp_500
                    }
                    heightDp.toString().startsWith("6") ->{
                        R.dimen.dp_640
                    }
                    else ->{
                        R.dimen.dp_720
                    }
                }
            }
            height = ScreenUtils.px2LogicalPx(dm.getDimension(resId))
        }

        // The timer runs whatever the outcome. After 2000 ms it fires adTimeoutCallback only if no
        // success has cleared canReuse. A failure leaves canReuse true, so a failed load is also
        // reported as a timeout.
        GlobalScope.launch {
            delay(RETRY_DELAY_MILLIS)
            if(canReuse){
                // 请求超时 根据请求的情况判断 请求失败并不会重置该字段
                adTimeoutCallback()
            }
        }
    }

    fun activity(): Activity = AdViewFactory.activity()

    /**
     * 广告真实加载失败后的回调方法
     */
    fun onLoadFailed(code: Int?, message:String?){
        // Reads contentObj, so it throws if startPreload has not set it yet.
        errorCode = code
        errorMessage = message
        Log.d(TAG,"加载失败 showId：${contentObj.posid} $errorMessage")
        AdConfigManager.reportPreFail(errorCode,errorMessage,contentObj.posid,contentObj.adtype)

        // 根据预申请次数决定是否执行重试
        retryPreapply()
    }

    /**
     * 执行重试预申请广告
     */
    fun retryPreapply(){
        // This changes the shared config's retry budget. preapply = 2 gives two retries, 2→1 and
        // then 1→0, after which no retry runs; a null or zero value never retries.
        if (contentObj.preapply != null && (contentObj.preapply ?: 0) > 0){
            contentObj.preapply = contentObj.preapply?.minus(1)
            PreloadAdCachePool.preload(contentObj)
            Log.w(TAG, "执行重试 剩余preapply：${contentObj.preapply}次")
        }
    }

    /**
     * 广告解析成功后的通用回调方法
     */
    fun onAdLoaded(result:Any){
        // The callback runs before loadState becomes STATE_LOADED, so it still sees the earlier
        // state.
        adLoadedCallback()
        loadState = STATE_LOADED
        // Clearing canReuse makes the pending timeout check in startPreload skip its report.
        canReuse = false
        AdConfigManager.reportPreApplySuccess(preloadCount,loadMode,contentObj.posid,contentObj.adtype)
        // 缓存广告数据
        PreloadAdCachePool.addCache(contentObj, result)
    }
    /**
     * Does the same as onAdLoaded but stores nothing; cacheAd adds the result to
     * PreloadAdCachePool separately.
     */
    fun onPreloadSuccess(){
        adLoadedCallback()
        loadState = STATE_LOADED
        canReuse = false
        AdConfigManager.reportPreApplySuccess(preloadCount,loadMode,contentObj.posid,contentObj.adtype)
    }

    fun cacheAd(result:Any){
        PreloadAdCachePool.addCache(contentObj, result)
    }

    /**
     * Can be null and comes from BaseActivity, while activity() returns a non-null Activity from
     * AdViewFactory.
     */
    fun getCurrentActivity(): Activity? = BaseActivity.getCurrentActivity()
}
