package au.com.valtetec.iqkradio.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires each White Days reminder; showNotification also plans the next ones. */
class WhiteDaysReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        WhiteDaysScheduler.showNotification(ctx)
    }
}
