package au.com.valtetec.iqkradio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.Manifest
import android.app.Activity
import org.robolectric.Shadows.shadowOf
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.preferencesOf
import androidx.glance.appwidget.compose
import au.com.valtetec.iqkradio.widget.PLAYING_KEY
import au.com.valtetec.iqkradio.widget.QKWidgetSquare
import au.com.valtetec.iqkradio.widget.QKWidgetWide
import au.com.valtetec.iqkradio.widget.WidgetState
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app from its real entry points (QKApp, MainActivity with the real manifest
 * and resources) with the stand-in servers running, and saves what the activity shows to target/screens/.
 * Native graphics (x86_64 only), so it is not part of `mvn test`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServers.start()
        // As a user who has allowed what the app asks for (else its permissions panel covers the tabs).
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppHost.addRawAudioDecoder()
        val radio = AppHost.bindRadioService()
        val intent = Intent(AppHost.app, MainActivity::class.java).putExtra("autoplay", true)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            AppHost.idleUntil { WidgetState.isPlaying(AppHost.app) } // the service mirrors playback there
            AppHost.idleUntil(3_000) { false }
            shot(scenario, "radio")
            for ((tab, name) in listOf(R.string.tab_prayer to "prayer", R.string.tab_about to "about")) {
                compose.onNodeWithText(AppHost.app.getString(tab)).performClick()
                AppHost.idleUntil(5_000) { false }
                shot(scenario, name)
            }
        }
        radio.destroy()
        // The home-screen widgets, both sizes, playing and not, as a launcher would draw them.
        for (playing in listOf(false, true)) for ((widget, size) in listOf(QKWidgetSquare() to DpSize(200.dp, 200.dp), QKWidgetWide() to DpSize(300.dp, 150.dp))) {
            val views = runBlocking { widget.compose(AppHost.app, size = size, state = preferencesOf(PLAYING_KEY to playing)) }
            val view = views.apply(AppHost.app, FrameLayout(AppHost.app))
            val density = AppHost.app.resources.displayMetrics.density
            view.measure(MeasureSpec.makeMeasureSpec((size.width.value * density).toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((size.height.value * density).toInt(), MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            save(view, "widget-${size.width.value.toInt()}-${if (playing) "playing" else "stopped"}")
        }
    }

    /** What the window shows, read back as the screen would be. */
    private fun shot(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle() // Compose draws on the test rule's clock
        scenario.onActivity { activity: Activity -> copy(activity, name) }
    }

    private fun copy(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(activity.window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        AppHost.idleUntil { copied }
        write(bitmap, name)
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        write(bitmap, name)
    }

    private fun write(bitmap: Bitmap, name: String) {
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
