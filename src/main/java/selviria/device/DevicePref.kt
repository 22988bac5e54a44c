/*
 * Stores the device identifiers in a private preferences file. init must run before qid or udi is
 * read or written, because prefs is unset until then.
 */
package selviria.device

import android.content.Context
import android.content.SharedPreferences

/**
 * 设备标识的本地存储
 */
object DevicePref {
    private const val PREFS_NAME = "selviria_device"

    private lateinit var prefs: SharedPreferences

    private var defaultQid = ""

    fun init(context: Context, defaultQid: String) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        this.defaultQid = defaultQid
    }

    /**
     * 未保存过时使用默认QID
     */
    var qid: String
        get() = prefs.getString("qid", null) ?: defaultQid
        set(value) = prefs.edit().putString("qid", value).apply()

    /**
     * Reads as empty when never saved, and unlike qid it has no default.
     */
    var udi: String
        get() = prefs.getString("udi", "").orEmpty()
        set(value) = prefs.edit().putString("udi", value).apply()
}
