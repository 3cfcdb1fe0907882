/*
 * Exercises the box-control screen reached from About against the box served by StubServers. The
 * box's own state is read over HTTP to check that the screen's changes took effect. The NSD search
 * finds nothing unless a test feeds it a result. So the first test types in the address after the
 * search wait, while the second feeds a found and resolved service through the shadow's listeners.
 * LateStopNsdManager, applied only to that second test, keeps a stopped discovery listener marked
 * busy until the main looper next runs, so restarting discovery with the same listener too soon
 * throws. After every test the box is asked to rejoin, because both tests make it forget its
 * Wi-Fi.
 */
package au.com.valtetec.iqkradio.devicecontrol

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.StubServers
import au.com.valtetec.iqkradio.audio.RadioService
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowNsdManager

/** The host's NSD service as on a device: a stopped listener is in use until the stop is confirmed, a moment later. */
@Implements(NsdManager::class)
class LateStopNsdManager : ShadowNsdManager() {
    /**
     * Listeners whose stop was asked for but not yet confirmed; each one leaves the set on the
     * main looper's next turn.
     */
    private val stopping = mutableSetOf<NsdManager.DiscoveryListener>()

    @Implementation
    override fun discoverServices(type: String, protocol: Int, network: Network?, executor: Executor, listener: NsdManager.DiscoveryListener) {
        // require throws IllegalArgumentException, failing the test, when the app restarts
        // discovery with a listener that is still being stopped.
        require(listener !in stopping) { "listener already in use" }
        super.discoverServices(type, protocol, network, executor, listener)
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        super.stopServiceDiscovery(listener)
        stopping += listener
        // The removal is posted rather than done at once, so it happens only when the test idles
        // the main looper.
        Handler(Looper.getMainLooper()).post { stopping -= listener }
    }
}

@RunWith(AndroidJUnit4::class)
class DeviceControlTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>
    /**
     * StubServers.start returns the same port for every test in the JVM, read back from a system
     * property after the first start.
     */
    private val port = StubServers.start()
    private val type = "_valtetec._tcp."
    /**
     * A getter, so each use looks up the NsdManager of the current test's application.
     */
    private val nsd get() = shadowOf(AppHost.app.getSystemService(NsdManager::class.java))

    @Before fun bind() {
        radio = AppHost.bindRadioService()
        // A user who chose "Don't remind me again" before: no permissions panel over the screen.
        AppHost.app.getSharedPreferences("qk", 0).edit().putBoolean("perm_dontremind", true).commit()
    }
    // The stand-in box stops listening once it forgets its Wi-Fi: bring it back for the next test.
    @After fun destroy() { radio.destroy(); call("https://localhost/box/rejoin", "POST") }

    /**
     * Parses the whole response body as one JSON object. An error status makes inputStream throw,
     * which fails the test.
     */
    private fun call(url: String, method: String = "GET") = (URL(url).openConnection() as HttpURLConnection)
        .run { requestMethod = method; JSONObject(inputStream.bufferedReader().readText()) }
    private fun box() = call("http://127.0.0.1:$port/status")
    // By its click action: the dock covers the bottom of the scrolled screen.
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Polls for up to the default ten seconds for any node whose text contains the given words,
     * and returns whether one appeared.
     */
    private fun shows(text: String) =
        AppHost.idleUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** About → "Volume & controls"; mDNS finds nothing, so after the search wait the box's address is typed in. */
    private fun openAndConnect() {
        compose.onNodeWithText("About").performClick() // a dock tab
        tap("Volume & controls")
        compose.onNodeWithText("Looking for your QK Radio on this network…").assertExists()
        // Six seconds of main-looper time runs out the search, so the address field appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.onNodeWithText("IP address").performTextInput("127.0.0.1:$port")
        tap("Connect")
    }

    @Test
    fun controlsTheBoxTypedInWhenTheSearchFindsNothing() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val before = box()
            openAndConnect()
            assertTrue(shows("Volume ${before.getInt("volume")}"))
            compose.onNodeWithText("Stop playback daily").assertExists()

            // Adding 25 modulo 100 always gives a value different from the current one; for
            // example, 80 becomes 5.
            val volume = (before.getInt("volume") + 25) % 100
            // The slider is found by its SetProgress action; onNode fails if more than one node
            // has that action.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(volume.toFloat()) }
            assertTrue(AppHost.idleUntil { box().getInt("volume") == volume })
            val muted = before.getBoolean("muted")
            // The button's label follows the box's current state, and tapping it must flip that
            // state.
            tap(if (muted) "Unmute" else "Mute")
            assertTrue(AppHost.idleUntil { box().getBoolean("muted") == !muted })

            tap("Forget Wi-Fi")
            assertTrue(shows("Wi-Fi forgotten on the box."))
            compose.onNodeWithText("Your QK Radio is offline or out of reach.").assertExists()
            // One registered discovery listener shows that the offline screen has started
            // searching again.
            assertEquals(1, nsd.getDiscoveryListeners(type).orEmpty().size)
            tap("Close")
            compose.onNodeWithText("Volume & controls").assertExists()
            // Closing stops that search, leaving no listener registered.
            assertEquals(0, nsd.getDiscoveryListeners(type).orEmpty().size)
        }
    }

    @Test
    @Config(shadows = [LateStopNsdManager::class])
    fun offlineAfterThreeFailedPollsThenRetrySearchesAgain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openAndConnect()
            assertTrue(shows("Stop playback daily"))
            // Sent straight to the box, not through the screen, so the app's polls begin to fail.
            call("http://127.0.0.1:$port/forget-wifi", "POST") // the box leaves the network
            // Robolectric's uptime advances only as the looper is idled, so the difference
            // measures main-looper time.
            val gone = SystemClock.uptimeMillis()
            assertTrue(shows("offline or out of reach"))
            // Polls every 2 s: the third failure comes at least 4 s after the box left.
            assertTrue(SystemClock.uptimeMillis() - gone >= 3000)

            // Rejoined first, so the box answers once the new search resolves it.
            call("https://localhost/box/rejoin", "POST")
            tap("Retry")
            compose.onNodeWithText("Looking for your QK Radio on this network…").assertExists()
            val found = NsdServiceInfo().apply { serviceName = "QK Radio"; serviceType = type }
            // single asserts that the retry registered exactly one discovery listener. The found
            // service is then resolved through the one resolve listener the app registered for it,
            // carrying the box's host and port.
            nsd.getDiscoveryListeners(type)!!.single().onServiceFound(found)
            nsd.getResolveListeners(found)!!.single()
                .onServiceResolved(found.apply { host = InetAddress.getByName("127.0.0.1"); port = this@DeviceControlTest.port })
            assertTrue(shows("Stop playback daily"))
        }
    }
}
