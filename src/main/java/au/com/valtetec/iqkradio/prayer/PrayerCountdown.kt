/*
 * Keeps one ongoing notification in step with the schedule's live event, or removes it when there
 * is none or the event is not meant to be shown. postOrUpdate makes sure the low-importance
 * channel exists. It then picks the event via liveEvent at the current time and builds a custom
 * RemoteViews card along with a plain title and text. Everything is posted under one fixed id, so
 * each call replaces the previous card, and clear cancels that same id. When the event wants a
 * countdown, the card carries a started Chronometer, so the remaining time ticks without
 * reposting.
 */
package au.com.valtetec.iqkradio.prayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R

import java.util.Date

/**
 * One persistent, ongoing notification showing the live time to the next prayer:
 * a RemoteViews card with a Chronometer countdown drawn by the system.
 *
 * Cleared when the schedule has no event to show.
 * Channel IMPORTANCE_LOW so it lives in the shade without pinging on every update.
 */
object PrayerCountdown {
    private const val CH = "prayer_countdown"
    /**
     * Reusing this id on every post is what makes a refresh replace the card instead of stacking a
     * second one.
     */
    private const val ID = 91000

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Only created when missing, so the name, description and importance set here take effect
        // on first creation only.
        if (nm.getNotificationChannel(CH) == null) {
            val c = NotificationChannel(CH, "Next prayer countdown",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows the time remaining until the next prayer"
                setShowBadge(false)
            }
            nm.createNotificationChannel(c)
        }
    }

    /** Build + post (or refresh) the live card from the schedule. */
    fun postOrUpdate(ctx: Context, schedule: Schedule) {
        ensureChannel(ctx)
        // With no live event now, or one flagged not to show, any card left from an earlier call
        // is cancelled rather than left stale.
        val next = schedule.liveEvent(Date()) ?: run { clear(ctx); return }
        if (!next.shouldShow) { clear(ctx); return }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+ targets, and SINGLE_TOP
        // reuses MainActivity if it is already on top.
        val open = PendingIntent.getActivity(
            ctx, 9100, Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Title: "Next · <name>" unless the event is the current prayer or sunrise.
        val tickName = if (next.isCurrent || next.isSunrise) next.name else "Next · ${next.name}"
        // During the current prayer with a known follower, this line points ahead to it, e.g.
        // current Dhuhr with Asr at 15:30 gives "Next · Asr · 3:30 PM".
        val callLine = when {
            next.isCurrent && next.upNextName != null && next.upNextTime != null ->
                "Next · ${next.upNextName} · ${PrayerRepo.clock(next.upNextTime)}"
            next.isSunrise -> "Sunrise at ${PrayerRepo.clock(next.time)}"  // sunrise = exit call, not adhan
            else -> "Adhan at ${PrayerRepo.clock(next.time)}"
        }
        // Shown beside the countdown, so it names the event's own time, never the up-next one.
        val statLine = if (next.isSunrise) "Sunrise at ${PrayerRepo.clock(next.time)}"
            else "Adhan at ${PrayerRepo.clock(next.time)}"

        val rv = RemoteViews(ctx.packageName, R.layout.notif_countdown).apply {
            setTextViewText(R.id.nc_title, tickName)
            if (next.showCountdown) {
                setTextViewText(R.id.nc_time, statLine)
                // System-drawn countdown to the event time, shown with a "−" prefix.
                setViewVisibility(R.id.nc_chrono, View.VISIBLE)
                // Chronometer bases run on elapsedRealtime, so the wall-clock gap is shifted onto
                // that clock: an event 600000 ms ahead gives base = elapsed now + 600000, shown as
                // "−10:00".
                val wall = next.time.time - System.currentTimeMillis()
                val base = SystemClock.elapsedRealtime() + wall
                setChronometerCountDown(R.id.nc_chrono, true)
                setChronometer(R.id.nc_chrono, base, "−%s", true)
            } else {
                setTextViewText(R.id.nc_time, callLine)
                setViewVisibility(R.id.nc_chrono, View.GONE)
            }
        }

        // setOnlyAlertOnce keeps every repost under the same id silent, and the custom content
        // view replaces the plain title and text in the drawn card.
        val notif = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(iconFor(next.name, next.isSunrise))
            .setContentTitle(tickName)
            .setContentText(callLine)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(0xFFD4AF52.toInt())
            .setContentIntent(open)
            .setShowWhen(false)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(rv)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()

        // If no manager is returned, nothing is posted.
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)
            ?.notify(ID, notif)
    }

    fun clear(ctx: Context) {
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)?.cancel(ID)
    }

    /**
     * Names must match exactly as PrayerRepo.parse capitalises them, and sunrise takes precedence
     * over the name. Unknown names get the Fajr icon.
     */
    private fun iconFor(name: String, isSunrise: Boolean): Int = when {
        isSunrise -> R.drawable.ic_prayer_sunrise
        name == "Fajr" -> R.drawable.ic_prayer_fajr
        name == "Dhuhr" -> R.drawable.ic_prayer_dhuhr
        name == "Asr" -> R.drawable.ic_prayer_asr
        name == "Maghrib" -> R.drawable.ic_prayer_maghrib
        name == "Isha" -> R.drawable.ic_prayer_isha
        else -> R.drawable.ic_prayer_fajr
    }
}
