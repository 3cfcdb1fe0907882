/*
 * Launches MainActivity under Robolectric and checks what a user first meets: the Radio tab in
 * portrait with its notification channel, a stop before the media controller connects, the dock's
 * tab switching and the About page's outgoing links. Each test gets a freshly created
 * RadioService. AppHost registers that service's binder before the activity starts, and the
 * service is destroyed afterwards so that no session outlives its test. Tests that need the tabs
 * uncovered first write the "don't remind" preference, so the permissions panel stays hidden.
 */
package au.com.valtetec.iqkradio

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in bind before each test and destroyed in destroy after it, giving one service per test.
     */
    private lateinit var radio: ServiceController<RadioService>

    @Before fun bind() { radio = AppHost.bindRadioService() }
    @After fun destroy() { radio.destroy() }

    @Test
    fun startsOnTheRadioTabInPortrait() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(AppHost.app.getString(R.string.tagline)).assertExists()
            compose.onNodeWithText(AppHost.app.getString(R.string.status_listen_live)).assertExists()
            // onActivity runs the check on the main thread against the live activity, so this
            // reads the orientation the activity requested while starting.
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
            val nm = AppHost.app.getSystemService(NotificationManager::class.java)
            // The channel exists only if app start created it; otherwise getNotificationChannel
            // returns null and the assertion fails.
            assertNotNull(nm.getNotificationChannel("announcements"))
        }
    }

    /** Stopped before the radio service answers: onStop cancels the pending connection, and the app stays up. */
    @Test
    fun stopBeforeTheControllerConnects() {
        // The looper is not idled between these steps, so the controller's connection is still
        // pending when stop runs. The idle afterwards runs whatever was queued, and the test
        // passes if nothing throws.
        Robolectric.buildActivity(MainActivity::class.java).create().start().stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Launched for a user who chose "Don't remind me again" before: no permissions panel over the tabs. */
    private fun launchReminded(): ActivityScenario<MainActivity> {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        AppHost.app.getSharedPreferences("qk", 0).edit().putBoolean("perm_dontremind", true).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun dockTabsShowTheirScreens() {
        launchReminded().use {
            fun tap(tab: Int, shows: String) {
                compose.onNodeWithText(AppHost.app.getString(tab)).performClick()
                compose.onNodeWithText(shows).assertExists()
            }
            tap(R.string.tab_prayer, AppHost.app.getString(R.string.todays_times))
            // The Prayer screen replaces the Radio screen rather than covering it.
            compose.onNodeWithText(AppHost.app.getString(R.string.tagline)).assertDoesNotExist()
            tap(R.string.tab_quran, AppHost.app.getString(R.string.coming_soon))
            tap(R.string.tab_about, "Volume & controls")
            tap(R.string.tab_radio, AppHost.app.getString(R.string.tagline))
        }
    }

    @Test
    fun aboutLinksLeaveTheApp() {
        launchReminded().use { scenario ->
            compose.onNodeWithText(AppHost.app.getString(R.string.tab_about)).performClick()
            // Links are tried in this order, and each yields the action and data of the activity
            // it started.
            val started = listOf("Email us", "Website", "Call us").map { link ->
                // By its click action: the dock covers the bottom of the scrolled page.
                compose.onNodeWithText(link).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
                var intent: Intent? = null
                // nextStartedActivity takes the intent off the shadow's queue, so each link sees
                // only its own. A link that started nothing yields a null pair, which fails the
                // comparison.
                scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
                intent?.action to intent?.dataString
            }
            assertEquals(listOf(
                Intent.ACTION_SENDTO to "mailto:mail@novawave.example",
                Intent.ACTION_VIEW to "https://novawave.example",
                Intent.ACTION_DIAL to "tel:+61255500100",
            ), started)
        }
    }
}
