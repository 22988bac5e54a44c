// Stand-in for BaseActivity of the maker's common library, which is not served: an Activity base
// class that keeps the activity now in front for getCurrentActivity().
package com.android.sdk.lib.common

import android.app.Activity

open class BaseActivity : Activity() {
    companion object {
        private var currentActivity: Activity? = null

        fun getCurrentActivity(): Activity? = currentActivity
    }

    override fun onResume() {
        super.onResume()
        currentActivity = this
    }

    override fun onPause() {
        if (currentActivity === this) currentActivity = null
        super.onPause()
    }
}
