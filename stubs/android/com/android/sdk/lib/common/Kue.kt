// Stand-in for Kue of the maker's common library, which is not served: it hands out the
// application context that the host app gave the ad library.
package com.android.sdk.lib.common

import ad.AdViewFactory
import android.content.Context

object Kue {
    fun getContext(): Context = AdViewFactory.context
}
