package au.com.valtetec.iqkradio.prayer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.icu.util.IslamicCalendar
import android.icu.util.TimeZone
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import java.util.Calendar

/**
 * White Days (Ayyām al-Bīḍ) reminder — schedules a notification shortly after Isha on the
 * evening before each of the 13th, 14th and 15th days of the Islamic lunar month, showing
 * the white moon picture with a Prophetic hadith about fasting on these days.
 *
 * Uses Islamic Umm al-Qura calendar for Hijri dates.
 * Reschedules itself after showing a notification to pick up the next qualifying occurrences.
 */
object WhiteDaysScheduler {

    private const val PREFS = "whitedays_prefs"
    private const val KEY = "enabled"
    private const val REQ_BASE = 93000
    private const val CHANNEL = "white_days"
    // We schedule up to this many upcoming white-day occurrences at a time
    private const val SLOTS = 6

    /**
     * The reminder is on by default until the user turns it off.
     */
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
        reschedule(ctx)
    }

    fun hadith(ctx: Context): String = ctx.getString(R.string.white_days_hadith)

    /**
     * Checks if today is a White Day (13–15 of Hijri month) — used by the widget.
     * Also returns true on the 12th from 18:00 onwards, the evening before the 13th.
     */
    fun isWidgetMoonActive(ctx: Context): Boolean {
        if (!isEnabled(ctx)) return false
        val config = PrayerPrefs.load(ctx)
        val tz = PrayerCalc.zoneId(config)
        val icu = IslamicCalendar(TimeZone.getTimeZone(tz))
        icu.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)
        icu.time = java.util.Date()
        val day = icu.get(IslamicCalendar.DAY_OF_MONTH)
        // Active on days 13, 14 and 15
        if (day in 13..15) return true
        // On the 12th, only activate from 18:00 onwards
        if (day == 12) {
            val cal = Calendar.getInstance(java.util.TimeZone.getTimeZone(tz))
            return cal.get(Calendar.HOUR_OF_DAY) >= 18
        }
        return false
    }

    /**
     * Each slot gets its own request code, REQ_BASE + slot, so the alarms do not replace one
     * another.
     */
    private fun pi(ctx: Context, slot: Int): PendingIntent = PendingIntent.getBroadcast(
        ctx, REQ_BASE + slot,
        Intent(ctx, WhiteDaysReceiver::class.java).setAction("au.com.valtetec.WHITE_DAY"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Schedules up to [SLOTS] upcoming white-day reminders, each 5 minutes after Isha of the
     *  previous evening in the configured timezone. */
    fun reschedule(ctx: Context) {
        ensureChannel(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel all slots
        for (i in 0 until SLOTS) am.cancel(pi(ctx, i))
        if (!isEnabled(ctx)) return

        val config = PrayerPrefs.load(ctx)
        val tz = PrayerCalc.zoneId(config)
        val tzObj = java.util.TimeZone.getTimeZone(tz)
        val icu = IslamicCalendar(TimeZone.getTimeZone(tz))
        icu.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)

        val now = System.currentTimeMillis()
        var slotIdx = 0

        // Walk through the next 50 days, checking the Hijri date at 12:00 noon of each day
        for (daysAhead in 0..49) {
            if (slotIdx >= SLOTS) break
            // Sampling each civil day at 12:00 in the configured zone keeps it well clear of
            // midnight, so a DST shift cannot push the sample into the neighbouring day.
            val cal = Calendar.getInstance(tzObj).apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, daysAhead) }
            cal.set(Calendar.HOUR_OF_DAY, 12)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            icu.time = cal.time
            val hijriDay = icu.get(IslamicCalendar.DAY_OF_MONTH)
            // On the 13th, 14th, and 15th (ayyam-ul-bidh)
            if (hijriDay in 13..15) {
                // Schedule at Isha of the *previous* night, when the Hijri day begins
                val nightCal = Calendar.getInstance(tzObj).apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, daysAhead - 1) }
                val alarmMs = PrayerCalc.ishaOn(ctx, config, nightCal.time).time + 5 * 60_000L
                // When daysAhead is 0 the previous evening is already past, so this check drops
                // it, as well as any Isha that has already gone by today.
                if (alarmMs > now) {
                    // Without exact-alarm permission on Android 12+, this falls back to an inexact
                    // alarm, which may fire late.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMs, pi(ctx, slotIdx))
                    else
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmMs, pi(ctx, slotIdx))
                    // The slot advances only after an alarm is set, so skipped past occurrences do
                    // not use up slots. Six slots covers two months of three days each, and 50
                    // days is enough to reach them.
                    slotIdx++
                }
            }
        }
    }

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only once, so later runs never overwrite settings the user has
        // changed.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel(CHANNEL, ctx.getString(R.string.white_days_channel), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = ctx.getString(R.string.white_days_channel_desc) }
                .also { nm.createNotificationChannel(it) }
        }
    }

    fun showNotification(ctx: Context) {
        ensureChannel(ctx)
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = ctx.getString(R.string.white_days_title)
        // The hadith appears only in the expanded picture view; the collapsed text shows the body
        // alone.
        val body  = ctx.getString(R.string.white_days_body) + " " + hadith(ctx)
        val bmp = BitmapFactory.decodeResource(ctx.resources, R.drawable.white_moon)
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_prayer_isha)
            .setContentTitle(title)
            .setContentText(ctx.getString(R.string.white_days_body))
            .setStyle(NotificationCompat.BigPictureStyle()
                .bigPicture(bmp)
                .setBigContentTitle(title)
                .setSummaryText(body))
            .setColor(0xFFD4AF52.toInt())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)
            ?.notify(94001, notif)
        // Planning again from now leaves out the alarm that just fired, because its time is no
        // longer after now.
        reschedule(ctx)
    }
}
