/*
 * Hands preference setup to DevicePref and passes QID and UDI updates to Device unchanged.
 */
package selviria.device

import android.content.Context
import com.scholar.common.utils.u62du62d

object DeviceUtils {

    fun initPref(context: Context) {
        DevicePref.init(context, u62du62d.حl11L1("DEFAULT_QID"))
    }

    fun updateQID(qid: String) {
        Device.updateQID(qid)
    }

    fun updateUDI(udi: String) {
        Device.updateUDI(udi)
    }
}
