/*
 * Reads and writes the prayer configuration in one private SharedPreferences file. load rebuilds a
 * PrayerConfig, using defaults for absent keys, and save writes every field back in a single
 * asynchronous apply. Coordinates are stored as raw long bits because SharedPreferences has no
 * double type.
 */
package au.com.valtetec.iqkradio.prayer

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences persistence for the config (qk_prayer_cfg). */
object PrayerPrefs {
    private val PRAYERS = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
    private fun p(ctx: Context) =
        ctx.getSharedPreferences("qk_prayer_cfg", Context.MODE_PRIVATE)

    fun load(ctx: Context): PrayerConfig {
        val sp = p(ctx)
        return PrayerConfig(
            method = CalcMethod.from(sp.getString("method", null)),
            hanafiAsr = sp.getBoolean("hanafi", false),
            adj = PRAYERS.mapNotNull { name ->
                val v = sp.getInt("adj_$name", 0)
                // Zero offsets are dropped, so adj holds only non-zero entries, while save writes
                // all five back, zeros included.
                if (v == 0) null else name to v
            }.toMap(),
            useGPS = sp.getBoolean("gps", true),
            customName = sp.getString("cname", "") ?: "",
            customLat = java.lang.Double.longBitsToDouble(sp.getLong("clat", 0L)),
            customLon = java.lang.Double.longBitsToDouble(sp.getLong("clon", 0L)),
            customTz = sp.getString("ctz", "") ?: ""
        )
    }

    fun save(ctx: Context, c: PrayerConfig) {
        p(ctx).edit().apply {
            putString("method", c.method.id)
            putBoolean("hanafi", c.hanafiAsr)
            putBoolean("gps", c.useGPS)
            putString("cname", c.customName)
            putLong("clat", java.lang.Double.doubleToRawLongBits(c.customLat))
            putLong("clon", java.lang.Double.doubleToRawLongBits(c.customLon))
            putString("ctz", c.customTz)
            PRAYERS.forEach { putInt("adj_$it", c.adjOf(it)) }
            // apply() commits to disk asynchronously, but a load right after already sees the new
            // values.
            apply()
        }
    }
}
