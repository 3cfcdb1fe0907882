package au.com.valtetec.iqkradio.prayer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Prayer-time calculation driven by [PrayerConfig]: server times with offsets,
 * or a local calculation via the `adhan` library.
 */
object PrayerCalc {

    private const val SYD_LAT = -33.8688
    private const val SYD_LON = 151.2093

    /** zoneId: server keeps Sydney; Local uses the device zone; Custom uses the chosen zone. */
    fun zoneId(cfg: PrayerConfig): String = when {
        cfg.method.usesServer -> "Australia/Sydney"
        cfg.useGPS -> java.util.TimeZone.getDefault().id
        // A blank custom zone falls back to Sydney rather than the device zone.
        cfg.customTz.isBlank() -> "Australia/Sydney"
        else -> cfg.customTz
    }

    /** Coordinates: server keeps the hardcoded Sydney point; non-server resolves GPS→fallback else Custom. */
    private fun coords(ctx: Context, cfg: PrayerConfig): Coordinates = when {
        cfg.method.usesServer -> Coordinates(SYD_LAT, SYD_LON)
        cfg.useGPS -> {
            val loc = lastKnown(ctx)
            // With no permission or no fix, this falls back to Sydney, though the zone stays the
            // device's own.
            if (loc != null) Coordinates(loc.first, loc.second) else Coordinates(SYD_LAT, SYD_LON)
        }
        else -> Coordinates(cfg.customLat, cfg.customLon)
    }

    /** Try a synchronous last-known fix (gps → network → passive), permission-guarded. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(ctx: Context): Pair<Double, Double>? {
        // Either fine or coarse permission is enough to read a fix.
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        for (p in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            // Each provider is tried separately, so one refusal does not stop the others from
            // being queried.
            try {
                // The first provider with a non-null fix wins, so GPS is preferred over network,
                // and network over passive.
                lm.getLastKnownLocation(p)?.let { return it.latitude to it.longitude }
            } catch (e: SecurityException) {
                // Provider not permitted; try the next one.
            }
        }
        return null
    }

    private fun addMin(d: Date, m: Int): Date =
        if (m == 0) d else Date(d.time + m * 60_000L)

    /** Isha (with offset) on the calendar day of [date] in the configured zone. */
    fun ishaOn(ctx: Context, cfg: PrayerConfig, date: Date): Date {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(zoneId(cfg)))
        cal.time = date
        // Calendar months are zero-based but DateComponents takes 1-12. For example, March reads 2
        // and is passed as 3.
        val dc = DateComponents(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val params = cfg.method.adhan.parameters
        // Madhab is set before every calculation so Asr follows the current hanafiAsr value.
        params.madhab = if (cfg.hanafiAsr) Madhab.HANAFI else Madhab.SHAFI
        val pt = PrayerTimes(coords(ctx, cfg), dc, params)
        return addMin(pt.isha, cfg.adjOf("Isha"))
    }

    /** Build one day's [Schedule] under [cfg] (server fast-path or local adhan). */
    fun effective(ctx: Context, server: Schedule, cfg: PrayerConfig, now: Date = Date()): Schedule {
        // Publish this schedule's zone for server times too (not only local).
        val tz = zoneId(cfg)
        // This is set before the branch so both the server and local paths publish the zone.
        PrayerRepo.displayZoneId = tz
        if (cfg.method.usesServer) {
            val today = server.today.map { p -> Prayer(p.name, addMin(p.time, cfg.adjOf(p.name))) }
            val tomorrowFajr = server.tomorrowFajr?.let { Prayer(it.name, addMin(it.time, cfg.adjOf("Fajr"))) }
            // Sunrise is passed through unadjusted; offsets apply only to named prayers.
            return Schedule(today, tomorrowFajr, server.sunrise, tz)
        }

        val coords = coords(ctx, cfg)
        val params = cfg.method.adhan.parameters
        params.madhab = if (cfg.hanafiAsr) Madhab.HANAFI else Madhab.SHAFI

        // Today's prayers under `now`, in the chosen zone.
        val cal = Calendar.getInstance(TimeZone.getTimeZone(tz))
        cal.time = now
        val dc = DateComponents(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val pt = PrayerTimes(coords, dc, params)
        val today = listOf(
            Prayer("Fajr", addMin(pt.fajr, cfg.adjOf("Fajr"))),
            Prayer("Dhuhr", addMin(pt.dhuhr, cfg.adjOf("Dhuhr"))),
            Prayer("Asr", addMin(pt.asr, cfg.adjOf("Asr"))),
            Prayer("Maghrib", addMin(pt.maghrib, cfg.adjOf("Maghrib"))),
            Prayer("Isha", addMin(pt.isha, cfg.adjOf("Isha")))
        )

        // Tomorrow's Fajr.
        cal.add(Calendar.DAY_OF_MONTH, 1)
        // cal.add rolls over month and year, so 31 Dec yields 1 Jan of the next year.
        val tc = DateComponents(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val ptT = PrayerTimes(coords, tc, params)
        val tomorrowFajr = Prayer("Fajr", addMin(ptT.fajr, cfg.adjOf("Fajr")))

        return Schedule(today, tomorrowFajr, pt.sunrise, tz)
    }

    /** Local month table (one row per day) in the chosen zone. */
    fun monthTable(ctx: Context, cfg: PrayerConfig, year: Int, month: Int): List<DayTimes> {
        val tz = TimeZone.getTimeZone(zoneId(cfg))
        val cal = Calendar.getInstance(tz)
        cal.set(year, month - 1, 1, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // This gives 28-31 days depending on the month, including 29 for a leap February.
        val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val coords = coords(ctx, cfg)
        val params = cfg.method.adhan.parameters
        params.madhab = if (cfg.hanafiAsr) Madhab.HANAFI else Madhab.SHAFI

        // Locale.US keeps digits and month names fixed regardless of device locale.
        fun f(fmt: String) = SimpleDateFormat(fmt, Locale.US).apply { timeZone = tz }
        val fDay = f("yyyy-MM-dd"); val fPrint = f("d MMM"); val fT = f("HH:mm")

        val out = ArrayList<DayTimes>(days)
        for (day in 1..days) {
            cal.set(Calendar.DAY_OF_MONTH, day)
            // Components come from the arguments directly; cal is only used to format the date
            // strings.
            val dc = DateComponents(year, month, day)
            val pt = PrayerTimes(coords, dc, params)
            val iso = fDay.format(cal.time)
            val printed = fPrint.format(cal.time)
            fun t(name: String, d: Date) = fT.format(addMin(d, cfg.adjOf(name)))
            out += DayTimes(
                date = iso, label = printed,
                fajr = t("Fajr", pt.fajr), dhuhr = t("Dhuhr", pt.dhuhr),
                asr = t("Asr", pt.asr), maghrib = t("Maghrib", pt.maghrib),
                isha = t("Isha", pt.isha)
            )
        }
        return out
    }

    /** Local per-prayer adjustments applied to a fetched annual table. */
    fun adjustAnnual(rows: List<DayTimes>, cfg: PrayerConfig): List<DayTimes> {
        // With no offsets at all, the same list is returned without reparsing.
        if (cfg.adj.isEmpty()) return rows
        // No zone is set, so parse and format use the same default zone and cancel out. For
        // example, "23:50" with +20 gives "00:10".
        val f = SimpleDateFormat("HH:mm", Locale.US)
        fun shift(t: String, m: Int): String {
            if (m == 0) return t
            // Unparseable cells are returned unchanged.
            val d = runCatching { f.parse(t) }.getOrNull() ?: return t
            return f.format(addMin(d, m))
        }
        return rows.map {
            it.copy(
                fajr = shift(it.fajr, cfg.adjOf("Fajr")),
                dhuhr = shift(it.dhuhr, cfg.adjOf("Dhuhr")),
                asr = shift(it.asr, cfg.adjOf("Asr")),
                maghrib = shift(it.maghrib, cfg.adjOf("Maghrib")),
                isha = shift(it.isha, cfg.adjOf("Isha"))
            )
        }
    }

    /**
     * One-day JSON for the given schedule. Today's times are taken as they are
     * ([Prayer.time]); sunrise becomes HH:mm. Times are rendered in the
     * schedule's own zone, which is written beside them for [PrayerRepo.parse].
     */
    fun cacheJson(sched: Schedule): String {
        val z = java.util.TimeZone.getTimeZone(sched.tzId)
        val f = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = z } // the month-table date format
        val fT = java.text.SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = z }
        // The date comes from the first prayer, or the current date when the list is empty.
        val dateStr = sched.today.firstOrNull()?.time?.let { f.format(it) } ?: f.format(java.util.Date())
        // A prayer missing from the schedule is written as an empty string.
        fun t(name: String): String = sched.today.firstOrNull { it.name == name }?.time?.let { fT.format(it) } ?: ""
        val sunrise = sched.sunrise?.let { fT.format(it) } ?: ""
        return """{"tz":"${sched.tzId}","days":[{"date":"$dateStr","fajr":"${t("Fajr")}","sunrise":"$sunrise","dhuhr":"${t("Dhuhr")}","asr":"${t("Asr")}","maghrib":"${t("Maghrib")}","isha":"${t("Isha")}"}]}"""
    }
}
