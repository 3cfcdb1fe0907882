package au.com.valtetec.iqkradio

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import au.com.valtetec.iqkradio.audio.RadioService
import au.com.valtetec.iqkradio.ui.ValteTecApp
import au.com.valtetec.iqkradio.widget.QKSquareReceiver
import com.google.common.util.concurrent.ListenableFuture

class MainActivity : ComponentActivity() {

    private var future: ListenableFuture<MediaController>? = null
    /**
     * Compose state, so ValteTecApp recomposes when the controller connects in onStart or is
     * cleared in onStop. It is null until the connection completes.
     */
    private var controller by mutableStateOf<MediaController?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (resources.getBoolean(R.bool.is_tablet)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED       // tablets: free rotation
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT          // phones: portrait only
        }

        // The intent is acted on once: an activity recreated (a tablet rotated) has saved state
        // and skips it.
        if (savedInstanceState == null) {
            // Asked to pin the widget: hand the pin request to the launcher if supported,
            // then stay on the normal screen.
            if (intent?.action == "PIN_WIDGET") {
                val manager = AppWidgetManager.getInstance(this)
                val provider = ComponentName(this, QKSquareReceiver::class.java)
                if (manager.isRequestPinAppWidgetSupported) {
                    // With null extras and a null callback, no result of the pin request is delivered
                    // back to this activity.
                    manager.requestPinAppWidget(provider, null, null)
                }
            }

            // A prayer check passed in the intent: show that check in-app.
            intent?.getStringExtra("prayer_check")?.let {
                au.com.valtetec.iqkradio.prayer.PrayerCheckPrompt.pending = it
            }
            // Test hook: show the Athan notification for the given id.
            intent?.getStringExtra("test_athan")?.let { id ->
                au.com.valtetec.iqkradio.prayer.AthanScheduler.showAthanNotification(this, id)
            }
            // Test hook: post a check notification for the given day.
            intent?.getStringExtra("test_check")?.let { day ->
                au.com.valtetec.iqkradio.prayer.TrackerReceiver.postCheck(
                    this, day, intent.getBooleanExtra("final", false)
                )
            }

            // Asked to open device setup directly.
            if (intent?.getBooleanExtra("qkdevice", false) == true) {
                au.com.valtetec.iqkradio.provisioning.DeviceWatcher.requestOpenSetup()
            }
        }

        // Internal preview: render the widget composables in-app.
        // The fork is only inside setContent — the connect in onStart is untouched.
        if (intent?.action == "WIDGET_PREVIEW") {
            setContent(content = WidgetPreviewContent.content)
            // Returning here skips the normal app content only. onStart still builds and connects
            // the controller.
            return
        }

        setContent {
            ValteTecApp(controller = controller)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the autoplay check in onStart reads this delivery's extras
        // rather than the original launch intent's.
        setIntent(intent)
        intent.getStringExtra("prayer_check")?.let {
            au.com.valtetec.iqkradio.prayer.PrayerCheckPrompt.pending = it
        }
        // Device setup request delivered to the running activity.
        if (intent.getBooleanExtra("qkdevice", false)) {
            au.com.valtetec.iqkradio.provisioning.DeviceWatcher.requestOpenSetup()
        }
    }

    override fun onStart() {
        super.onStart()
        // Bind to the playback service whenever the UI is visible.
        val token = SessionToken(this, ComponentName(this, RadioService::class.java))
        // Rebuilt on every onStart. The previous future is released in onStop, so at most one
        // controller is held at a time.
        future = MediaController.Builder(this, token).buildAsync().also { f ->
            f.addListener(
                {
                    // The listener runs only once the future has completed, on the main executor,
                    // so get() does not wait here. A failed connection, or one that onStop cancelled,
                    // leaves the controller null.
                    val c = try { f.get() } catch (_: Exception) { return@addListener }
                    controller = c
                    // Autoplay requested: prepare and play once, then drop the extra
                    // so a later manual pause isn't immediately overridden.
                    if (intent?.getBooleanExtra("autoplay", false) == true) {
                        c.prepare()
                        c.play()
                        intent.removeExtra("autoplay")
                    }
                },
                ContextCompat.getMainExecutor(this)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Reschedule the alarms whenever the app is resumed.
        au.com.valtetec.iqkradio.prayer.CountdownAlarm.rescheduleFromCache(this)
        au.com.valtetec.iqkradio.prayer.WhiteDaysScheduler.reschedule(this)
    }

    override fun onStop() {
        // Releases the connected controller, or cancels the connection if it is still pending.
        future?.let { MediaController.releaseFuture(it) }
        // Cleared so the UI stops referencing a controller that has just been released.
        controller = null
        super.onStop()
    }
}
