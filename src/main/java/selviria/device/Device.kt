/*
 * Writes new device identifiers straight through to DevicePref, which must be initialised first.
 */
package selviria.device

/**
 * 设备标识，更新后保存到 DevicePref
 */
object Device {
    fun updateQID(qid: String) {
        DevicePref.qid = qid
    }

    fun updateUDI(udi: String) {
        DevicePref.udi = udi
    }
}
