/*
 * Turns a background scan broadcast into at most one high-priority notification per 30 minutes,
 * which opens MainActivity with qkdevice set to true. The last-shown time is kept in the "qk"
 * shared preferences, so the limit holds across receiver instances.
 */
package au.com.valtetec.iqkradio.provisioning

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R

class BleScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A failed scan is delivered with an error code and no results: no device was found.
        if (intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0) != 0) return
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("qk", Context.MODE_PRIVATE)
        // The default of 0 means the first match always passes the debounce check.
        val lastShown = prefs.getLong("dev_found_notif", 0L)

        // 30-minute debounce for notifications
        if (now - lastShown < 30 * 60 * 1000L) return
        // The time is stored before posting. For example, if a notification was shown at minute 0,
        // a match at minute 29 returns early and one at minute 31 notifies again.
        prefs.edit().putLong("dev_found_notif", now).apply()

        // Notification setup
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL, "New device found", NotificationManager.IMPORTANCE_HIGH))
        }

        // SINGLE_TOP hands the intent to a MainActivity already on top instead of starting
        // another, and NEW_TASK lets a receiver's context start it.
        val openIntent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("qkdevice", true)

        // REQ_OPEN keeps this apart from the scan PendingIntent (REQ_SCAN). Nothing fills it in, so it
        // can be immutable.
        val pi = PendingIntent.getActivity(
            context,
            REQ_OPEN,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_device_wifi)
            .setContentTitle("QK Radio device found")
            .setContentText("Tap to connect it to Wi-Fi.")
            .setColor(0xFFD4AF52.toInt())
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The fixed id replaces any earlier device-found notification instead of stacking a second
        // one.
        mgr.notify(NOTIF_ID, notif)
    }
}
