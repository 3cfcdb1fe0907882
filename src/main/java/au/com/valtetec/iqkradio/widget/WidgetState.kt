/*
 * Stores the playing flag and a cached schedule in private shared preferences, and tells both
 * widget receivers to refresh when the flag changes.
 */
package au.com.valtetec.iqkradio.widget

import android.content.Context
import android.content.Intent

object WidgetState {
    const val ACTION_REFRESH = "au.com.valtetec.WIDGET_REFRESH"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)

    fun isPlaying(ctx: Context): Boolean = prefs(ctx).getBoolean("playing", false)

    fun setPlaying(ctx: Context, playing: Boolean) {
        // commit writes synchronously, so receivers reading isPlaying see the new value.
        prefs(ctx).edit().putBoolean("playing", playing).commit()
        val app = ctx.applicationContext
        listOf(QKSquareReceiver::class.java, QKWideReceiver::class.java).forEach { cls ->
            app.sendBroadcast(
                Intent(app, cls).setAction(ACTION_REFRESH)
            )
        }
    }

    fun cacheSchedule(ctx: Context, json: String) {
        prefs(ctx).edit().putString("sched", json).putLong("schedTs", nowMs()).apply()
    }

    fun cachedSchedule(ctx: Context): String? {
        val ts = prefs(ctx).getLong("schedTs", 0L)
        // Returns the JSON only within 30 minutes (1,800,000 ms) of caching; with no timestamp, ts
        // is 0 and the result is null.
        return if (nowMs() - ts < 30 * 60_000L) prefs(ctx).getString("sched", null) else null
    }

    private fun nowMs() = System.currentTimeMillis()
}
