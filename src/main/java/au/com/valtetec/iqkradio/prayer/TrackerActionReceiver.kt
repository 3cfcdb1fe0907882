package au.com.valtetec.iqkradio.prayer

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Handles the "Prayed ✓" / "Not yet" taps on the check-in notification. */
class TrackerActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Broadcasts without a prayer name are ignored.
        val name = intent.getStringExtra("name") ?: return
        // Every action other than TRACK_PRAYED only dismisses the notification and leaves the
        // prayed state unchanged.
        when (intent.action) {
            "au.com.valtetec.TRACK_PRAYED" -> {
                // Once this is marked, TrackerReceiver skips any check that still fires for this
                // prayer.
                PrayerTracker.setPrayed(ctx, name, true)
                // Stop the remaining checks for this prayer.
                PrayerTracker.cancelSeries(ctx, name)
            }
            // "Not yet" — just drop the notification.
            else -> (ContextCompat.getSystemService(ctx, NotificationManager::class.java))
                ?.cancel(PrayerTracker.notifId(name))
        }
    }
}
