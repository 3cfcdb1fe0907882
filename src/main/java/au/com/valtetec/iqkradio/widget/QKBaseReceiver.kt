/*
 * Handles the refresh broadcast itself: copies the playing flag from shared preferences into each
 * widget instance's Glance state, then redraws them, while any other broadcast goes to Glance
 * unchanged.
 */
package au.com.valtetec.iqkradio.widget

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Base receiver that handles the widget refresh broadcast before Glance does. */
abstract class QKBaseReceiver : GlanceAppWidgetReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == WidgetState.ACTION_REFRESH) {
            // goAsync keeps the broadcast alive until finish is called after the coroutine ends.
            val pending = goAsync()
            CoroutineScope(Dispatchers.Default).launch {
                // Failures are swallowed, so finish below still runs.
                runCatching {
                    // Sync DataStore Preferences for Glance state reads
                    val playing = WidgetState.isPlaying(context)
                    val appCtx  = context.applicationContext
                    // Only instances of this receiver's own widget class are updated.
                    GlanceAppWidgetManager(appCtx).getGlanceIds(glanceAppWidget::class.java)
                        .forEach { id ->
                            updateAppWidgetState(appCtx, id) { it[PLAYING_KEY] = playing }
                        }
                    // State is written first, so the redraw reads the new flag.
                    glanceAppWidget.updateAll(appCtx)
                }
                pending.finish()
            }
        } else {
            super.onReceive(context, intent)
        }
    }
}
