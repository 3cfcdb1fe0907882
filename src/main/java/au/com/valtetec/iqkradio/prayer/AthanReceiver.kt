package au.com.valtetec.iqkradio.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires each athan alarm set by AthanScheduler: posts the athan notification for that prayer. */
class AthanReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val name = intent.getStringExtra("name") ?: return
        AthanScheduler.showAthanNotification(ctx, name)
    }
}
