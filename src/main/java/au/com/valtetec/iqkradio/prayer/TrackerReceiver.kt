/*
 * Posts prayer check-in notifications when a check alarm fires. onReceive drops intents that lack
 * a name and prayers already marked prayed, then postCheck builds the notification. It carries a
 * text line with the time until the next prayer, an expanded card from buildCheckCard, a tap
 * target that opens MainActivity, and two buttons that broadcast to TrackerActionReceiver. Both
 * postCheck and buildCheckCard re-read and parse the cached widget schedule, treating a missing or
 * unparsable cache as no schedule.
 */
package au.com.valtetec.iqkradio.prayer

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.widget.WidgetState
import java.util.Date

/** Fires each check alarm: posts the "have you prayed X?" notification. */
class TrackerReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val name = intent.getStringExtra("name") ?: return
        val isFinal = intent.getBooleanExtra("final", false)
        // Returns silently once the prayer is logged, so later alarms for it post nothing.
        if (PrayerTracker.isPrayed(ctx, name)) return      // already logged
        postCheck(ctx, name, isFinal)
    }

    companion object {
        /** Builds + shows the check-in notification. */
        fun postCheck(ctx: Context, name: String, isFinal: Boolean) {
            // Channels must exist before notify, since the builder below names the prayer_final
            // and prayer_check channel ids.
            PrayerTracker.ensureChannels(ctx)

            val schedule = WidgetState.cachedSchedule(ctx)?.let { runCatching { PrayerRepo.parse(it) }.getOrNull() }
            val nowMs = System.currentTimeMillis()
            var nextText = ""
            if (schedule != null) {
                val next = schedule.next(Date(nowMs))
                if (next != null) {
                    // Seconds until the next prayer, clamped at zero; for example, 5400 s gives 1h
                    // 30m, while 45 s gives m=0 and maxOf shows 1m.
                    val s = (next.time.time - nowMs).coerceAtLeast(0) / 1000
                    val h = s / 3600; val m = s % 3600 / 60
                    val eta = if (h > 0) "${h}h ${m}m" else "${maxOf(1, m)}m"
                    // The leading space lets this be appended straight after the main content
                    // text; it stays empty when there is no cached schedule or no next prayer.
                    nextText = " Next prayer ${next.name} in $eta."
                }
            }

            val tap = Intent(ctx, MainActivity::class.java).apply {
                putExtra("prayer_check", name)
                // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP
                // reuses an activity that is already on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using the prayer name's hash as the request code gives each prayer its own
            // PendingIntent, and UPDATE_CURRENT refreshes that intent's extras.
            val tapPi = PendingIntent.getActivity(ctx, name.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val notif = NotificationCompat.Builder(ctx,
                if (isFinal) "prayer_final" else "prayer_check")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(if (isFinal) "⏰ Last call — $name" else "Have you prayed $name?")
                .setContentText((if (isFinal) "$name is almost over — pray now."
                    else "Tap “Prayed ✓” once you've completed $name.") + nextText)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(buildCheckCard(ctx, name, isFinal))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(if (isFinal) NotificationCompat.CATEGORY_ALARM
                    else NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .addAction(postCheckAction(ctx, name, "Prayed ✓", "au.com.valtetec.TRACK_PRAYED"))
                .addAction(postCheckAction(ctx, name, "Not yet", "au.com.valtetec.TRACK_NOTYET"))
                .build()

            (ContextCompat.getSystemService(ctx, NotificationManager::class.java))
                ?.notify(PrayerTracker.notifId(name), notif)
        }

        /**
         * The request code hashes name plus action, giving each button of each prayer its own
         * PendingIntent; TrackerActionReceiver switches on the action and reads the name extra.
         */
        private fun postCheckAction(ctx: Context, name: String, title: String, action: String) =
            NotificationCompat.Action(0, title, PendingIntent.getBroadcast(ctx, (name + action).hashCode(),
                Intent(ctx, TrackerActionReceiver::class.java).apply {
                    this.action = action; putExtra("name", name) },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        private fun buildCheckCard(ctx: Context, name: String, isFinal: Boolean): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.notif_prayer_check)
            v.setImageViewResource(R.id.logo, R.drawable.logo)
            v.setInt(R.id.root, "setBackgroundColor",
                if (isFinal) 0xFF47100D.toInt() else 0xFF0A3A2C.toInt())

            val schedule = WidgetState.cachedSchedule(ctx)?.let { runCatching { PrayerRepo.parse(it) }.getOrNull() }
            val today = schedule?.today ?: emptyList()
            // idx is -1 when the name is not in today's list; getOrNull(-1) then gives null, so
            // this prayer's time is left out.
            val idx = today.indexOfFirst { it.name == name }
            val thisP = today.getOrNull(idx)
            val next = when {
                // For example, with five entries, idx 2 shows today[3], while idx 4 (the last) or
                // -1 falls through to tomorrowFajr whenever a schedule exists.
                idx in 0 until today.size - 1 -> today[idx + 1]
                schedule != null -> schedule.tomorrowFajr
                else -> null
            }
            val prayed = PrayerTracker.prayedCount(ctx)

            v.setTextViewText(R.id.subtitle,
                "${if (isFinal) "Last call" else "Prayer check-in"} · $prayed/5 prayed")
            v.setTextViewText(R.id.headline,
                if (isFinal) "⏰ Pray $name now" else "Have you prayed $name?")
            v.setTextColor(R.id.headline, if (isFinal) 0xFFD4AF52.toInt() else 0xFFFFFFFF.toInt())
            v.setTextViewText(R.id.times, buildString {
                thisP?.let { append("$name was at ${PrayerRepo.clock(it.time)}") }
                next?.let {
                    // The separator is added only when the current prayer's time was written
                    // first.
                    if (isNotEmpty()) append("   ·   ")
                    append("${it.name} at ${PrayerRepo.clock(it.time)}")
                }
            })
            // Clears the container before adding one dot per PRAYERS entry, each coloured by
            // whether that prayer is logged.
            v.removeAllViews(R.id.dots)
            for (n in PrayerTracker.PRAYERS) {
                val dot = RemoteViews(ctx.packageName, R.layout.notif_dot)
                dot.setTextColor(R.id.dot,
                    if (PrayerTracker.isPrayed(ctx, n)) 0xFFD4AF52.toInt() else 0x38FFFFFF)
                v.addView(R.id.dots, dot)
            }
            return v
        }
    }
}
