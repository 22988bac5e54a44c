// Stand-in for a helper of another library that is not served. Its name hides what it does; this
// stand-in decodes nothing and hands its argument back unchanged.
package com.scholar.common.utils

object u62du62d {
    fun حl11L1(key: String): String = key
}
