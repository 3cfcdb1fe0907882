/*
 * Runs MainActivity's Radio tab against a bound RadioService and the servers StubServers starts.
 * HostVisualizer answers Visualizer's native calls and records the audio session it is built on.
 * Each test reaches the player through the service's single media session, so a session must exist
 * before player is read. Robolectric records the intents the screen sends to the service but does
 * not run them, so deliverRewind hands the latest rewind to onStartCommand itself. Timed UI moves
 * on while AppHost.idleUntil polls and the Compose main clock is advanced.
 */
package au.com.valtetec.iqkradio.ui

import android.content.Intent
import android.media.audiofx.Visualizer
import android.os.Parcel
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.StubServers
import au.com.valtetec.iqkradio.audio.RadioService
import au.com.valtetec.iqkradio.widget.QKSquareReceiver
import au.com.valtetec.iqkradio.widget.WidgetState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's audio effect engine behind Visualizer (Robolectric has none): its capture limits and the session it is made on. */
@Implements(Visualizer::class)
class HostVisualizer {
    /**
     * Keeps the session the Visualizer is built on, so gemButtonPlaysAndStops can compare it with
     * the player's, and returns 0.
     */
    @Implementation fun native_setup(ref: Any?, audioSession: Int, id: IntArray, attribution: Parcel?): Int {
        session = audioSession
        return 0
    }

    companion object {
        /**
         * This is reset to 0 before each test, so any other value was set during that test.
         */
        var session = 0
        @JvmStatic @Implementation fun native_getCaptureSizeRange() = intArrayOf(128, 1024)
        @JvmStatic @Implementation fun native_getMaxCaptureRate() = 20_000
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [HostVisualizer::class], qualifiers = "w411dp-h891dp")
class RadioScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>
    private val app = AppHost.app
    /**
     * single() fails if the service has no session yet, or has more than one.
     */
    private val player: Player get() = radio.get().sessions.single().player

    @Before fun bind() {
        StubServers.start()
        AppHost.addRawAudioDecoder()
        HostVisualizer.session = 0
        radio = AppHost.bindRadioService()
        // The user has turned the permissions panel off; it would cover the screen.
        app.getSharedPreferences("qk", 0).edit().putBoolean("perm_dontremind", true).commit()
    }

    @After fun destroy() { radio.destroy() }

    private fun text(id: Int) = compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    /** The status line above the gem button shows each of these in turn (it alternates every 2.6 s), the player's time passing too. */
    private fun statusAlternates(vararg ids: Int) =
        ids.forEach { id -> assertTrue(AppHost.idleUntil { compose.mainClock.advanceTimeBy(100); text(id) }) }

    /**
     * A session exists once the activity's controller has connected, and waitForIdle then lets the
     * screen show it. The result says whether that happened in time.
     */
    private fun connected() = AppHost.idleUntil { radio.get().sessions.isNotEmpty() }.also { compose.waitForIdle() }

    /** The intent the Radio tab last sent to RadioService, handed to it as the system would. */
    private fun deliverRewind(): Int {
        val intent = shadowOf(app).allStartedServices.last { it.action == RadioService.ACTION_REWIND }
        // Passed to the service directly. The return is -1 when the intent has no seconds extra.
        radio.get().onStartCommand(intent, 0, 0)
        return intent.getIntExtra(RadioService.EXTRA_REWIND_SECONDS, -1)
    }

    @Test
    fun autoplayStartsTheRadioOnce() {
        val launch = Intent(app, MainActivity::class.java).putExtra("autoplay", true)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            assertTrue(AppHost.idleUntil { radio.get().sessions.isNotEmpty() && player.isPlaying })
            compose.onNodeWithContentDescription("Stop").assertExists()
            statusAlternates(R.string.status_live_on_air, R.string.status_press_stop, R.string.status_live_on_air)
            assertFalse(text(R.string.status_press_play))
            // Stopped, then back from the background: the new controller does not start it again.
            compose.onNodeWithContentDescription("Stop").performClick()
            val session = radio.get().sessions.single()
            // Counted after Stop, so losing and then regaining the activity's controller can be
            // checked against this number.
            val controllers = session.connectedControllers.size
            scenario.moveToState(Lifecycle.State.CREATED)
            assertTrue(AppHost.idleUntil { session.connectedControllers.size == controllers - 1 })
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertTrue(AppHost.idleUntil { session.connectedControllers.size == controllers })
            // Gives a repeated autoplay time to happen; the player must still be stopped
            // afterwards.
            AppHost.idleUntil(500) { false }
            assertFalse(player.isPlaying)
            compose.onNodeWithContentDescription("Play").assertExists()
            statusAlternates(R.string.status_listen_live, R.string.status_press_play, R.string.status_listen_live)
        }
    }

    @Test
    fun gemButtonPlaysAndStops() {
        ActivityScenario.launch(MainActivity::class.java).use {
            connected()
            compose.onNodeWithContentDescription("Play").performClick()
            assertTrue(AppHost.idleUntil { player.isPlaying })
            compose.onNodeWithContentDescription("Stop").assertExists()
            assertTrue(WidgetState.isPlaying(app))
            // Starting playback must also refresh the square widget by broadcast.
            assertTrue(shadowOf(app).broadcastIntents.any {
                it.action == WidgetState.ACTION_REFRESH && it.component?.className == QKSquareReceiver::class.java.name })
            // The visualizer must be built on ExoPlayer's own audio session.
            assertEquals((player as ExoPlayer).audioSessionId, HostVisualizer.session)
            compose.onNodeWithContentDescription("Stop").performClick()
            assertTrue(AppHost.idleUntil { !player.isPlaying })
            compose.onNodeWithContentDescription("Play").assertExists()
            assertFalse(WidgetState.isPlaying(app))
        }
    }

    @Test
    fun waveformDragRewindsAndGoLiveReturns() {
        ActivityScenario.launch(MainActivity::class.java).use {
            connected()
            // The scrub bar lies right of the LIVE label; dragging it left goes back in time.
            val label = compose.onNodeWithText("LIVE").fetchSemanticsNode().boundsInRoot
            compose.onRoot().performTouchInput {
                // A 100 px drag to the left, starting 200 px right of the label and lasting 300
                // ms.
                swipe(Offset(label.right + 200f, label.center.y), Offset(label.right + 100f, label.center.y), 300)
            }
            val back = deliverRewind()
            // The rewind is in whole minutes: positive and a multiple of 60.
            assertTrue(back > 0 && back % 60 == 0)
            assertTrue(AppHost.idleUntil { player.currentMediaItem?.mediaId == "" }) // a segment, not "live"
            // Queued at the plan's offset into its first segment (named by its start, in epoch seconds).
            val first = player.currentMediaItem!!.localConfiguration!!.uri.lastPathSegment!!.removeSuffix(".wav").toLong()
            // The position expected within the first segment. For example, with now at 10_000 s,
            // back at 300 and a segment starting at 9_600, the player should sit near 100 s, give
            // or take 2 s.
            val offset = System.currentTimeMillis() / 1000 - back - first
            assertTrue(abs(player.currentPosition / 1000 - offset) <= 2)
            assertTrue(AppHost.idleUntil { player.isPlaying })
            // The wall-clock time now on air, drawn at the line's last recomposition (up to 2.6 s ago).
            val onAir = listOf(0, 3000).map { SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(System.currentTimeMillis() - back * 1000L - it)) }
            assertTrue(onAir.any { compose.onAllNodesWithText("${app.getString(R.string.on_delay)} · $it").fetchSemanticsNodes().isNotEmpty() })
            compose.onNodeWithText("GO LIVE").performClick()
            // GO LIVE sends a rewind of 0 seconds.
            assertEquals(0, deliverRewind())
            assertTrue(AppHost.idleUntil { player.currentMediaItem?.mediaId == "live" && player.isPlaying })
        }
    }

    @Test
    fun waveLevelsLoadFromTheDashboard() {
        // Runs on an IO scope outside any activity. 24 × 60 gives 1440 buckets, and each bucket's
        // level must lie within 0..1.
        WaveLevels.refreshIfStale(CoroutineScope(Dispatchers.IO))
        assertTrue(AppHost.idleUntil { WaveLevels.buckets.value.size == 24 * 60 })
        assertTrue(WaveLevels.buckets.value.all { it.second in 0f..1f })
    }
}
