// Stand-in for ScreenUtils of the maker's common library, which is not served: pixel and dp
// conversions against the display's metrics.
package com.android.sdk.lib.common.util

import android.content.res.Resources

object ScreenUtils {
    private val metrics get() = Resources.getSystem().displayMetrics

    /** Pixels to density-independent pixels. */
    fun px2LogicalPx(px: Float): Float = px / metrics.density

    fun dp2px(dp: Float): Float = dp * metrics.density

    fun getScreenWidth(): Int = metrics.widthPixels
}
