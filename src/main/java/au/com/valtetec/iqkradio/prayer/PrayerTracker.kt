package au.com.valtetec.iqkradio.prayer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Per-prayer "have you prayed?" tracker.
 *
 * For each prayer (Fajr, Dhuhr, Asr, Maghrib, Isha) not yet marked as prayed:
 *   1. Schedules a check-in alarm every 15 min after the prayer time (up to 6 times),
 *      stopping 20 min before the next prayer begins.
 *   2. Schedules one loud "last call" alarm 20 min before the next prayer begins.
 *
 * Whether a prayer was prayed is stored per prayer-name + local date, so it
 * resets automatically each new day.
 */
object PrayerTracker {

    private const val PREFS = "tracker_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val LEAD_BEFORE_NEXT = 20 * 60_000L   // final alert this long before next
    private const val INTERVAL = 15 * 60_000L           // 15 min
    private const val MAX_FOLLOWUPS = 6                 // 6 × 15 min

    const val CH_CHECK = "prayer_check"
    const val CH_FINAL = "prayer_final"

    val PRAYERS = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private fun dayKey() = dayFmt.format(Date())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_ENABLED, false)

    fun setEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()

    fun isPrayed(ctx: Context, name: String): Boolean {
        // The key includes the local date, so a new day starts with nothing marked prayed.
        val key = "prayed.${dayKey()}.$name"
        return prefs(ctx).getBoolean(key, false)
    }

    fun setPrayed(ctx: Context, name: String, done: Boolean) {
        val key = "prayed.${dayKey()}.$name"
        prefs(ctx).edit().putBoolean(key, done).apply()
    }

    fun prayedCount(ctx: Context): Int = PRAYERS.count { isPrayed(ctx, it) }

    /**
     * Re-plan all tracker alarms from today's schedule. Idempotent — clears
     * prior alarms first.
     */
    fun reschedule(ctx: Context, schedule: Schedule) {
        ensureChannels(ctx)
        // Cancel runs before the enabled check, so disabling the tracker also clears any pending
        // alarms.
        cancelAll(ctx)
        if (!isEnabled(ctx)) return
        val now = System.currentTimeMillis()

        val list = schedule.today
        for (i in list.indices) {
            val p = list[i]
            if (isPrayed(ctx, p.name)) continue
            // end of window = start of next prayer (tomorrow's Fajr for Isha)
            val nextStart = if (i + 1 < list.size) list[i + 1].time.time
            else (schedule.tomorrowFajr?.time?.time ?: continue)

            // Example: Dhuhr 12:30 and Asr 15:30 give check-ins at 12:45 through 14:00 (6 of
            // them), and a last call at 15:10.
            var t = p.time.time + INTERVAL
            val last = nextStart - LEAD_BEFORE_NEXT
            var idx = 0
            // 15-min check-ins
            while (t < last && idx < MAX_FOLLOWUPS) {
                // Slots already in the past still advance idx, so each slot keeps the same request
                // code however late this runs.
                if (t > now) setAlarm(ctx, p.name, t, idx, false)
                idx++; t += INTERVAL
            }
            // loud last-call: ~20 min before next prayer (once)
            if (last > now && last > p.time.time + INTERVAL) {
                setAlarm(ctx, p.name, last, -1, true)
            }
        }
    }

    private fun setAlarm(ctx: Context, name: String, atMs: Long, idx: Int, finalCall: Boolean) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = alarmPI(ctx, name, idx, finalCall)
        // On API 31+, exact alarms need permission. Without it, the alarm falls back to an inexact
        // while-idle alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        }
    }

    private fun alarmPI(ctx: Context, name: String, idx: Int, finalCall: Boolean): PendingIntent {
        val i = Intent(ctx, TrackerReceiver::class.java).apply {
            action = "au.com.valtetec.TRACK_CHECK"
            putExtra("name", name)
            putExtra("final", finalCall)
        }
        // The request code comes from "name|idx", so scheduling the same prayer and slot again
        // replaces the earlier alarm, and the last call (idx -1) never collides with check-ins
        // 0..5.
        return PendingIntent.getBroadcast(
            ctx, "$name|$idx".hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Cancel the tracker series for one prayer and its notification. */
    fun cancelSeries(ctx: Context, name: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Covers -1 (last call) through MAX_FOLLOWUPS. cancel matches on request code and intent,
        // not extras, so the finalCall value does not change which alarm is removed.
        for (idx in -1..MAX_FOLLOWUPS) {   // -1 = final-call slot
            am.cancel(alarmPI(ctx, name, idx, finalCall = idx == -1))
        }
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)
            ?.cancel(notifId(name))
    }

    fun cancelAll(ctx: Context) {
        for (n in PRAYERS) cancelSeries(ctx, n)
    }

    /**
     * The remainder can be negative, so ids fall in 89001..90999.
     */
    fun notifId(name: String) = 90000 + (name.hashCode() % 1000)

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CH_CHECK) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH_CHECK, "Prayer check-ins", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Asks whether you've prayed"
                }
            )
        }
        if (nm.getNotificationChannel(CH_FINAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH_FINAL, "Prayer last-call (loud)", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Loud reminder when a prayer window is about to close"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // Any failure here is ignored, so the channel is still created.
                    try { setBypassDnd(true) } catch (_: Throwable) {}
                }
            )
        }
    }
}
