package au.com.valtetec.iqkradio.prayer

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

object PrayerRepo {
    private const val ENDPOINT = "https://station.example/prayer_times.php?days=2"
    private const val ANNUAL = "https://station.example/prayer_times.php?annual=1"
    /** Server times are Sydney local time. */
    private val sydney = TimeZone.getTimeZone("Australia/Sydney")
    private val order = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

    // Display zone used when clock() formats any instant — Sydney by default.
    @Volatile var displayZoneId: String = "Australia/Sydney"

    /** Fetches and parses the two-day schedule. */
    fun load(): Schedule = parse(fetchRaw())

    /** Raw JSON body of the two-day endpoint. */
    fun fetchRaw(): String {
        val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    fun parse(body: String): Schedule {
        val json = JSONObject(body)
        // The app's own cache (PrayerCalc.cacheJson) names the zone its times are written in, and
        // they are shown in it too; the server's times carry no zone and are Sydney's.
        val tz = json.optString("tz", sydney.id)
        if (json.has("tz")) displayZoneId = tz
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(tz) }
        // A missing or empty days array yields an empty schedule with no next-day Fajr.
        val days = json.optJSONArray("days") ?: return Schedule(emptyList(), null)
        if (days.length() == 0) return Schedule(emptyList(), null)
        // The current day object is `days[0]`; `sunrise` is optional.
        val today = days.getJSONObject(0)
        val list = mutableListOf<Prayer>()
        for (k in order) {
            val t = today.optString(k, "")
            if (t.isBlank()) continue
            // A missing date or unparseable time skips that prayer, so the list can hold fewer
            // than five prayers but stays in order.
            val time = runCatching { stamp.parse("${today.getString("date")} $t") }.getOrNull() ?: continue
            // "fajr" becomes "Fajr", the form used for icons and preference keys.
            list += Prayer(k.replaceFirstChar { it.uppercase() }, time)
        }
        // The next day's Fajr, when a second day is present.
        val tomorrowFajr = if (days.length() > 1) {
            // A missing date or fajr on the second day leaves tomorrowFajr null rather than failing
            // the parse.
            days.getJSONObject(1).let { d ->
                runCatching { stamp.parse("${d.getString("date")} ${d.getString("fajr")}") }.getOrNull()
                    ?.let { Prayer("Fajr", it) }
            }
        } else null
        val sunriseT = today.optString("sunrise", "").ifBlank { null }
        val sunrise = sunriseT?.let {
            runCatching { stamp.parse("${today.getString("date")} $it") }.getOrNull()
        }
        return Schedule(list, tomorrowFajr, sunrise, tz)
    }

    /**
     * A new formatter is built on each call so that a change to displayZoneId applies immediately.
     * For example, 05:12 Sydney time shows as "5:12 AM".
     */
    fun clock(date: Date): String =
        SimpleDateFormat("h:mm a", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(displayZoneId)
        }.format(date)

    /** The full year of prayer times from the annual endpoint. */
    @Throws(IOException::class, JSONException::class)
    fun loadAnnual(): List<DayTimes> {
        val conn = URL(ANNUAL).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val days = JSONObject(body).optJSONArray("days") ?: return emptyList()
        return (0 until days.length()).map { i ->
            val d = days.getJSONObject(i)
            val ymd = d.getString("date")
            DayTimes(
                ymd,
                runCatching { outFmt.format(inFmt.parse(ymd)) }.getOrDefault(ymd),
                d.optString("fajr"), d.optString("dhuhr"),
                d.optString("asr"), d.optString("maghrib"),
                d.optString("isha")
            )
        }
    }

    /** Today's Sydney date as "MM-dd", the date format of the annual table. */
    fun todayKey(): String = inFmt.format(Date())

    /**
     * Although declared below the functions, these initialise with the object, before any call can
     * use them.
     */
    private val inFmt = SimpleDateFormat("MM-dd", Locale.US).apply { timeZone = sydney }
    private val outFmt = SimpleDateFormat("d MMM", Locale.US).apply { timeZone = sydney }

}
