package au.com.valtetec.iqkradio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.Activity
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
        val radio = AppHost.bindRadioService()
        val intent = Intent(AppHost.app, MainActivity::class.java).putExtra("autoplay", true)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            AppHost.idleUntil(5_000) { false }
            shot(scenario, "radio")
            for ((tab, name) in listOf(R.string.tab_prayer to "prayer", R.string.tab_about to "about")) {
                compose.onNodeWithText(AppHost.app.getString(tab)).performClick()
                AppHost.idleUntil(5_000) { false }
                shot(scenario, name)
            }
        }
        radio.destroy()
    }

    private fun shot(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity { activity: Activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
