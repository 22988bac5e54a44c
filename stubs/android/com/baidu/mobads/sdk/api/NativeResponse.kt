// Stand-in for the Baidu ad SDK's NativeResponse (an ad service, not rebuilt here): just the
// members that the library calls.
package com.baidu.mobads.sdk.api

import android.view.View

interface NativeResponse {
    fun getTitle(): String
    fun getDesc(): String
    fun getImageUrl(): String
    fun getAdLogoUrl(): String
    fun getBaiduLogoUrl(): String
    fun getMainPicWidth(): Int
    fun getMainPicHeight(): Int
    fun handleClick(view: View)
    fun unionLogoClick()
    fun registerViewForInteraction(view: View, listener: AdInteractionListener)

    interface AdInteractionListener {
        fun onAdClick()
        fun onAdUnionClick()
        fun onADExposed()
        fun onADExposureFailed(code: Int)
        fun onADStatusChanged()
    }
}
