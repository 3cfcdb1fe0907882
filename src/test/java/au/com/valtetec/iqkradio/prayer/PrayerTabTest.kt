package au.com.valtetec.iqkradio.prayer

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.StubServers
import au.com.valtetec.iqkradio.audio.RadioService
import au.com.valtetec.iqkradio.widget.WidgetState
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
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

/** The Prayer tab joins the prayer package to the app: the day's schedule, shown, handed on and acted on. */
@RunWith(AndroidJUnit4::class)
class PrayerTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>
    private val app get() = AppHost.app

    @Before fun start() {
        StubServers.start() // before any TLS use: it makes the trust store on a first run
        app.getSharedPreferences("qk", 0).edit().putBoolean("perm_dontremind", true).commit()
        radio = AppHost.bindRadioService()
    }
    @After fun stop() { radio.destroy() }

    private fun launchOnPrayerTab() = ActivityScenario.launch(MainActivity::class.java)
        .also { compose.onNodeWithText(app.getString(R.string.tab_prayer)).performClick() }
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    /** The clock times the tab lists, in order; a prayer that has just begun also shows its time above the list. */
    private fun shownTimes() = texts().let { t ->
        t.filter { Regex("""\d{1,2}:\d\d [AP]M""").matches(it) }.drop(if (app.getString(R.string.now) in t) 1 else 0)
    }
    /** The rows [s] should give: its prayers, with sunrise after Fajr. */
    private fun rows(s: Schedule) = (listOf(s.today[0].time, s.sunrise!!) + s.today.drop(1).map { it.time }).map(PrayerRepo::clock)
    private fun saveMethod(title: String) {
        compose.onNodeWithContentDescription(app.getString(R.string.prayer_times)).performClick()
        compose.onNodeWithText(title).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.save)).performClick()
    }

    @Test
    fun showsTheServersDayHandsItOnAndFollowsTheSettings() {
        // A place on the equator, in the zone Settings' city search would give it, where it is about 2 a.m. now:
        // all five of its prayers are ahead. The server method ignores it until another method is saved.
        val off = (38 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 - 12
        PrayerPrefs.save(app, PrayerConfig(useGPS = false, customName = "Equator", customLon = 15.0 * off, customTz = "GMT%+d".format(off)))
        val before = System.currentTimeMillis()
        launchOnPrayerTab().use { scenario ->
            val server = PrayerCalc.effective(app, PrayerRepo.load(), PrayerPrefs.load(app))
            compose.waitUntil(10_000) { shownTimes().isNotEmpty() }
            assertEquals(rows(server), shownTimes())
            assertEquals(PrayerCalc.cacheJson(server), WidgetState.cachedSchedule(app))

            saveMethod("Muslim World League")
            val day = PrayerCalc.effective(app, Schedule(emptyList(), null), PrayerPrefs.load(app))
            assertEquals(rows(day), shownTimes())
            val fajr = day.today[0].time
            compose.onNodeWithText(app.getString(R.string.next_prayer_in)).assertExists()
            compose.onNodeWithText("${app.getString(R.string.next_adhan)} · Fajr · ${PrayerRepo.clock(fajr)}").assertExists()
            val (h, m, s) = texts().firstNotNullOf { Regex("""(\d+):(\d\d):(\d\d)""").matchEntire(it) }.destructured
            val left = (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000
            assertTrue(left in fajr.time - System.currentTimeMillis() - 1000..fajr.time - before)

            compose.onAllNodes(isToggleable())[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            val athan = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .single { shadowOf(it.operation).savedIntent.component?.className == AthanReceiver::class.java.name }
            assertEquals(fajr.time.toDouble(), athan.triggerAtMs.toDouble(), 1e3) // adhan keeps the clock's milliseconds
            assertTrue(AthanScheduler.isEnabled(app, "Fajr"))

            // Fajr marked from its check-in notification while the app is away: back on the tab, a tap unmarks it.
            compose.onNodeWithText(app.getString(R.string.track_chip)).performClick()
            scenario.moveToState(Lifecycle.State.CREATED)
            TrackerActionReceiver().onReceive(app, Intent("au.com.valtetec.TRACK_PRAYED").putExtra("name", "Fajr"))
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithContentDescription("Fajr").performSemanticsAction(SemanticsActions.OnClick)
            assertFalse(PrayerTracker.isPrayed(app, "Fajr"))
        }
    }

    @Test
    fun unreachableServerLeavesLoadingButAComputedMethodShowsTimes() {
        val default = ProxySelector.getDefault()
        val asked = CopyOnWriteArrayList<String>()
        ServerSocket(0).use { dropping ->
            // The network drops every connection, after reading what it was asked for.
            thread { runCatching { while (true) dropping.accept().use { asked += it.getInputStream().bufferedReader().readLine() } } }
            ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", dropping.localPort)))
            try {
                launchOnPrayerTab().use {
                    assertTrue(AppHost.idleUntil { asked.any { "station.example" in it } })
                    AppHost.idleUntil(300) { false } // the failed fetch returns to the screen
                    compose.onNodeWithText(app.getString(R.string.loading)).assertExists()
                    compose.onNodeWithText(app.getString(R.string.loading_times)).assertExists()
                    assertTrue(shownTimes().isEmpty())

                    saveMethod("Egyptian General Authority")
                    assertEquals(rows(PrayerCalc.effective(app, Schedule(emptyList(), null), PrayerPrefs.load(app))), shownTimes())
                    assertTrue(compose.onAllNodesWithText(app.getString(R.string.loading_times)).fetchSemanticsNodes().isEmpty())
                }
            } finally {
                ProxySelector.setDefault(default)
            }
        }
    }
}
