package au.com.valtetec.iqkradio.prayer

/**
 * User-chosen prayer-time settings.
 *
 * Default = QK Radio: server times, Shafi, zero offsets.
 */
data class PrayerConfig(
    val method: CalcMethod = CalcMethod.QK_RADIO,
    val hanafiAsr: Boolean = false,
    val adj: Map<String, Int> = emptyMap(),
    val useGPS: Boolean = true,
    val customName: String = "",
    val customLat: Double = 0.0,
    val customLon: Double = 0.0,
    val customTz: String = ""
) {
    /** Minute offset for the prayer [name], 0 if none. */
    fun adjOf(name: String): Int = adj[name] ?: 0
}
