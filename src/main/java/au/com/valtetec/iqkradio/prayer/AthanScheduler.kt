/*
 * Keeps a per-prayer on/off flag in private preferences, keyed by prayer name, and arms or cancels
 * a wake-up broadcast alarm to AthanReceiver at that prayer's time. The prayer name is the
 * PendingIntent request code and the notification id, so toggle, cancel and showAthanNotification
 * all refer to the same alarm and notification for a given prayer. ensureChannel is called before
 * scheduling and before posting. It returns early when the channel already exists, so the
 * channel's sound and importance are set only once. showAthanNotification adds an expanded view
 * listing today's cached schedule, with ticks from PrayerTracker.
 */
package au.com.valtetec.iqkradio.prayer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.widget.WidgetState

import java.util.Date

/**
 * Per-prayer athan alarms. When a prayer is enabled, an alarm is scheduled at
 * that prayer's time which raises a notification (channel plays R.raw.adhan).
 */
object AthanScheduler {
    /**
     * Channel settings are fixed once the channel is created, so changing the sound or importance
     * takes a different id.
     */
    const val CHANNEL_ID = "athan2"
    private const val PREFS = "athan_prefs"

    fun isEnabled(ctx: Context, name: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(name, false)

    fun toggle(ctx: Context, prayer: Prayer, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(prayer.name, on).apply()
        ensureChannel(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(ctx, prayer.name)
        if (on) {
            val triggerAt = prayer.time.time
            // A time already in the past still stores the flag as on, but it arms no alarm.
            if (triggerAt > System.currentTimeMillis()) {
                // On Android 12 and later without exact-alarm permission, this falls back to an
                // inexact alarm, which may fire later than the prayer time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                }
            }
        } else {
            // Cancelling matches on action, component and request code, not extras, so the freshly
            // built PendingIntent finds the armed alarm.
            am.cancel(pi)
        }
    }

    fun cancel(ctx: Context, name: String) {
        // Clears both the stored flag and any armed alarm using only the name, without needing a
        // Prayer or its time.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(name, false).apply()
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(ctx, name))
    }

    /**
     * The request code comes from the name, giving one alarm slot per prayer. FLAG_UPDATE_CURRENT
     * refreshes the extras on an existing intent instead of creating a second one.
     */
    private fun pendingIntent(ctx: Context, name: String): PendingIntent {
        val intent = Intent(ctx, AthanReceiver::class.java).apply {
            action = "au.com.valtetec.ATHAN"
            putExtra("name", name)
        }
        return PendingIntent.getBroadcast(
            ctx, name.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        // The sound is a resource URI built from the package name and the raw resource id, not a
        // file path.
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.adhan}")
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Athan Times", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notifies you when it's time for each prayer"
                setSound(sound, attrs)
            }
        )
    }

    fun showAthanNotification(ctx: Context, name: String) {
        ensureChannel(ctx)

        // Expanded custom layout showing today's full schedule, current prayer
        // highlighted in gold.
        val big = RemoteViews(ctx.packageName, R.layout.notif_prayer_big).apply {
            setImageViewResource(R.id.logo, R.drawable.logo)
            setTextViewText(R.id.subtitle, "Today's prayer times")
            removeAllViews(R.id.rows)
        }
        // A missing or unparsable cache gives a null schedule. No rows are added, but the
        // notification is still posted.
        val schedule = WidgetState.cachedSchedule(ctx)?.let { runCatching { PrayerRepo.parse(it) }.getOrNull() }
        // The prayer current at this moment is found by name and later compared to each row's name
        // to pick the highlight colour.
        val current = schedule?.current(Date())?.name
        schedule?.today?.forEach { p ->
            val row = RemoteViews(ctx.packageName, R.layout.notif_prayer_row)
            val done = PrayerTracker.isPrayed(ctx, p.name)
            row.setTextViewText(R.id.tick, if (done) "✓" else "○")
            row.setTextColor(R.id.tick, if (done) 0xFFD4AF52.toInt() else 0x66FFFFFF.toInt())
            row.setTextViewText(R.id.name, p.name)
            val isCur = p.name == current
            row.setTextColor(R.id.name, if (isCur) 0xFFD4AF52.toInt() else 0xFFFFFFFF.toInt())
            row.setTextViewText(R.id.time, PrayerRepo.clock(p.time))
            big.addView(R.id.rows, row)
        }

        // Tapping the notification opens MainActivity. Request code 0 is shared by every athan
        // notification, since the intent is the same for all of them.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Names other than the five listed fall back to the Fajr icon.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(
                when (name) {
                    "Fajr" -> R.drawable.ic_prayer_fajr
                    "Dhuhr" -> R.drawable.ic_prayer_dhuhr
                    "Asr" -> R.drawable.ic_prayer_asr
                    "Maghrib" -> R.drawable.ic_prayer_maghrib
                    "Isha" -> R.drawable.ic_prayer_isha
                    else -> R.drawable.ic_prayer_fajr
                }
            )
            .setContentTitle("It's time for $name")
            .setContentText("QK Radio - Sydney athan time")
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomBigContentView(big)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()

        val nm = ContextCompat.getSystemService(ctx, NotificationManager::class.java)
        // Using the name's hash as the id makes a later athan for the same prayer replace the
        // earlier notification instead of stacking.
        nm?.notify(name.hashCode(), notification)
    }
}
