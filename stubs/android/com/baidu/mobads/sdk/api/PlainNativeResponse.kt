// Stand-in for an ad that the Baidu ad SDK would deliver: the caller fills in the ad's fields.
// A click tells the registered listener, and the registered view showing on screen tells it of
// the exposure.
package com.baidu.mobads.sdk.api

import android.view.View

class PlainNativeResponse(
    private val title: String,
    private val desc: String,
    private val imageUrl: String,
    private val adLogoUrl: String,
    private val baiduLogoUrl: String,
    private val mainPicWidth: Int,
    private val mainPicHeight: Int,
) : NativeResponse {
    private var listener: NativeResponse.AdInteractionListener? = null

    override fun getTitle() = title
    override fun getDesc() = desc
    override fun getImageUrl() = imageUrl
    override fun getAdLogoUrl() = adLogoUrl
    override fun getBaiduLogoUrl() = baiduLogoUrl
    override fun getMainPicWidth() = mainPicWidth
    override fun getMainPicHeight() = mainPicHeight

    override fun handleClick(view: View) {
        listener?.onAdClick()
    }

    override fun unionLogoClick() {
        listener?.onAdUnionClick()
    }

    override fun registerViewForInteraction(view: View, listener: NativeResponse.AdInteractionListener) {
        this.listener = listener
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = listener.onADExposed()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}
