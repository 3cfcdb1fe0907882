package au.com.valtetec.iqkradio.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Shared display path for both delivery channels (FCM in [QKMessagingService], polling in
 * [AnnouncementWorker]).
 *
 * Dedup is by announcement id (0 = untagged, always shows), tracked in SharedPreferences.
 */
object PushNotifications {
    const val CHANNEL = "announcements"
    private const val PREFS = "push"
    private const val KEY_LAST = "lastAnnouncementId"

    /** Returns true when a notification was actually shown (false = empty, or already seen). */
    @Synchronized
    fun showIfNew(ctx: Context, id: Int, title: String, body: String): Boolean {
        // A blank title means there is nothing to show. Returning before the prefs are read leaves
        // the stored id unchanged.
        if (title.isBlank()) return false
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only ids above the highest stored one count as new, so a late, older id is also skipped.
        // With 12 stored, ids 9 and 12 are skipped and 13 shows.
        if (id > 0 && id <= prefs.getInt(KEY_LAST, 0)) return false  // already shown this one
        // Untagged (0) announcements can't be deduped, so they get a time-based notification id
        // instead of a fixed one that would replace an earlier untagged notification.
        val notificationId = if (id > 0) 70_000 + id else ((System.currentTimeMillis() % 90_000).toInt())
        show(ctx, title, body, notificationId)
        // The id is stored only after posting, and commit() writes synchronously. @Synchronized
        // keeps FCM and the worker from both passing the check for the same id.
        if (id > 0) prefs.edit().putInt(KEY_LAST, id).commit()
        return true
    }

    /** Creates the notification channel if it doesn't exist yet. Called from [show] before posting. */
    fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when absent, so repeated calls from show do nothing.
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Announcements", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "News and announcements from Harbor FM" }
            )
        }
    }

    fun show(ctx: Context, title: String, body: String, id: Int) {
        ensureChannel(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // If the manager is unavailable the notification is silently not posted.
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)?.notify(id, n)
    }
}
