/*
 * Refreshes the countdown notification through PrayerCountdown, then arms a single wake-up alarm
 * to CountdownReceiver at the schedule's next transition. rescheduleFromCache does the same from
 * the cached schedule and skips quietly when there is no cache or it fails to parse.
 */
package au.com.valtetec.iqkradio.prayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import au.com.valtetec.iqkradio.widget.WidgetState

/**
 * Posts or updates the prayer countdown and arms an exact AlarmManager alarm
 * for the next prayer-time transition that wakes [CountdownReceiver].
 */
object CountdownAlarm {
    const val ACTION_TICK = "au.com.valtetec.COUNTDOWN_TICK"
    /**
     * A fixed request code means there is only one countdown alarm, and each reschedule replaces
     * the previous one.
     */
    private const val REQ = 92000

    fun reschedule(ctx: Context, schedule: Schedule) {
        PrayerCountdown.postOrUpdate(ctx, schedule)
        // When there is no next transition, the notification is still updated but no alarm is
        // armed.
        val at = schedule.nextTransition() ?: return
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            ctx, REQ,
            Intent(ctx, CountdownReceiver::class.java).apply { action = ACTION_TICK },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val t = at.time
        // Without exact-alarm permission on Android 12 and later, the tick may arrive late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        }
    }

    /** Rebuild + re-arm from the cached schedule. */
    fun rescheduleFromCache(ctx: Context) {
        val raw = WidgetState.cachedSchedule(ctx) ?: return
        val s = runCatching { PrayerRepo.parse(raw) }.getOrNull() ?: return
        reschedule(ctx, s)
    }
}
