package au.com.valtetec.iqkradio

import android.app.NotificationManager
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.audio.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>

    @Before fun bind() { radio = AppHost.bindRadioService() }
    @After fun destroy() { radio.destroy() }

    @Test
    fun startsOnTheRadioTabInPortrait() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(AppHost.app.getString(R.string.tagline)).assertExists()
            compose.onNodeWithText(AppHost.app.getString(R.string.status_press_play)).assertExists()
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
            val nm = AppHost.app.getSystemService(NotificationManager::class.java)
            assertNotNull(nm.getNotificationChannel("announcements"))
        }
    }
}
