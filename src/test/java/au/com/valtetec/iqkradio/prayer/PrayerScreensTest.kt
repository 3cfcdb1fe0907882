/*
 * Drives the Prayer tab's Settings, yearly table and Qibla compass through MainActivity under
 * Robolectric, with stub servers started and the radio service bound around each test. City
 * searches go through TableGeocoder, a shadow whose static table each test fills, so geocoding
 * answers from memory. Helpers find Settings' switches by position from the last toggleable node,
 * click controls by semantics action because the dock covers them, and read scheduled alarms by
 * their receiver class. The date-query parser and annual-offset checks call the prayer code
 * directly, without a screen.
 */
package au.com.valtetec.iqkradio.prayer

import android.Manifest
import android.app.AlarmManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.StubServers
import au.com.valtetec.iqkradio.audio.RadioService
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/** The host's geocoder: answers from a table the test fills (Robolectric's own times out). */
@Implements(Geocoder::class)
class TableGeocoder {
    /**
     * Looks the name up lowercased, so "Mecca" and "mecca" reach the same entry; a miss gives an
     * empty list, and at most max addresses come back.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int): List<Address> = listOfNotNull(places[name.lowercase()]).take(max)

    /**
     * Lives in the companion object, so entries stay for every later test in the same process; the
     * tests only add to it.
     */
    companion object { val places = mutableMapOf<String, Address>() }
}

/** Settings, the yearly table and the Qibla compass, reached from MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [TableGeocoder::class])
class PrayerScreensTest {
    /**
     * An empty rule: each test launches MainActivity itself through ActivityScenario, and the rule
     * then finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var radio: ServiceController<RadioService>
    /**
     * Read through AppHost on each access rather than held in a field.
     */
    private val app get() = AppHost.app

    @Before fun start() {
        StubServers.start()
        // Granted up front for every test; the compass reads the simulated location and the AR
        // view opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Bound before each test and destroyed in stop(), so every test starts with a fresh
        // service controller.
        radio = AppHost.bindRadioService()
    }
    @After fun stop() { radio.destroy() }

    /**
     * Returns the scenario after tapping the Prayer tab; callers close it with use so the activity
     * ends with the test.
     */
    private fun launchOnPrayerTab() = ActivityScenario.launch(MainActivity::class.java)
        .also { compose.onNodeWithText("Prayer").performClick() }
    /**
     * Counts matching nodes instead of asserting, so a missing text yields false rather than a
     * failure and can sit inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Keeps only alarms whose PendingIntent targets the given receiver, matched by class name, so
     * athan and White Days alarms are counted apart.
     */
    private fun alarms(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
    private fun search(query: String) {
        // Expects a single node with a set-text action on screen, the search field; replacement
        // clears any earlier query first.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNodeWithContentDescription("Search").tap()
    }
    /** Settings scrolls under the dock, which would take a touch there: its controls are clicked by action. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    /** Settings' switches counted from the last (White Days); the Prayer tab's own lie beneath. */
    private fun switch(fromLast: Int) = compose.onAllNodes(isToggleable())
        .let { it[it.fetchSemanticsNodes().size - 1 - fromLast] }
    /** The yearly table's month arrows sit either side of its title: -1 left, +1 right. */
    private fun arrow(title: String, side: Int) = compose.onNodeWithText(title).performTouchInput {
        // The click lands at the title's vertical centre, 17dp beyond its left edge for side < 0
        // or beyond its right edge otherwise, outside the title's own bounds.
        click(Offset(if (side < 0) -17.dp.toPx() else width + 17.dp.toPx(), centerY))
    }

    @Test
    fun settingsSaveTheDraftOrDiscardIt() {
        // Each of the tracker's prayers gets an athan enabled, the first one hour from now and
        // each next an hour later, so Mute has alarms to clear.
        val now = System.currentTimeMillis()
        PrayerTracker.PRAYERS.forEachIndexed { i, n -> AthanScheduler.toggle(app, Prayer(n, Date(now + (i + 1) * 3_600_000L)), true) }
        // Both cities get a table entry; Atlantis has none, which produces the not-found message.
        TableGeocoder.places["mecca"] = Address(Locale.US).apply { locality = "Makkah"; latitude = 21.4225; longitude = 39.8262 }
        TableGeocoder.places["tokyo"] = Address(Locale.US).apply { locality = "Tokyo"; latitude = 35.6762; longitude = 139.6503 }
        launchOnPrayerTab().use {
            compose.onNodeWithContentDescription("Prayer Times").performClick()
            compose.onNodeWithText("Muslim World League").tap()
            compose.onNodeWithText("Hanafi").tap()
            // Second switch from the last: turning it off brings up the city search field.
            switch(1).tap() // GPS off: city search
            // A blank query is not searched, so no error message appears.
            search("  ")
            assertFalse(shows("Couldn't find that place."))
            search("Atlantis")
            // The geocoding result arrives asynchronously, so the test waits up to five seconds.
            compose.waitUntil(5_000) { shows("Couldn't find that place.") }
            search("Mecca")
            compose.waitUntil(5_000) { shows("📍 Makkah") }
            val plus = compose.onAllNodesWithContentDescription("+").onFirst()
            // Sixteen taps on the first plus show +15, so the offset stops at 15; Save stores it
            // as Fajr's.
            repeat(16) { plus.tap() }
            compose.onNodeWithText("+15").assertExists()
            compose.onNodeWithText("Mute Athan at Prayer Times").tap()
            // Mute acts before Save: every athan alarm is already cancelled and each prayer's
            // athan is off.
            assertTrue(alarms(AthanReceiver::class.java).isEmpty())
            assertTrue(PrayerTracker.PRAYERS.none { AthanScheduler.isEnabled(app, it) })

            compose.onNodeWithText("Save").performClick()
            val saved = PrayerPrefs.load(app)
            // Each draft change reached storage: the chosen method, the second flag set, Fajr's
            // +15, GPS off, and Makkah's name, coordinates and zone.
            assertEquals(PrayerConfig(CalcMethod.MWL, true, mapOf("Fajr" to 15), false, "Makkah", 21.4225, 39.8262, "GMT+3"), saved)
            val reminders = alarms(WhiteDaysReceiver::class.java)
            assertTrue(reminders.isNotEmpty()) // planned again at Makkah's Isha
            // Each reminder falls 300,000 ms, five minutes, after Isha on its own day in Makkah,
            // within one second.
            reminders.forEach { assertEquals(PrayerCalc.ishaOn(app, saved, Date(it.triggerAtMs)).time + 3e5, it.triggerAtMs.toDouble(), 1e3) }

            // The White Days switch acts at once; Close drops the rest of the draft.
            compose.onNodeWithContentDescription("Prayer Times").performClick()
            // Starts a second draft with a new method and a new city, neither of which should
            // survive Close.
            compose.onNodeWithText("Egyptian General Authority").tap()
            search("Tokyo")
            compose.waitUntil(5_000) { shows("📍 Tokyo") }
            // The last switch is White Days; turning it off disables the scheduler and clears its
            // reminders at once, without Save.
            switch(0).tap()
            assertFalse(WhiteDaysScheduler.isEnabled(app))
            assertTrue(alarms(WhiteDaysReceiver::class.java).isEmpty())
            compose.onNodeWithContentDescription("Close").performClick()
            // The stored config is unchanged, so the Egyptian method and Tokyo were dropped and
            // the White Days switch is not part of it.
            assertEquals(saved, PrayerPrefs.load(app))
            assertFalse(shows("Save"))
            // The tab shows the saved day in Makkah's clock, not in the discarded draft's.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+3") }.format(Date())
            // Today is taken in GMT+3, the saved zone, so near midnight it can differ from the
            // device's date; that day's row of the computed month gives the expected Fajr.
            val fajr = PrayerCalc.monthTable(app, saved, today.take(4).toInt(), today.substring(5, 7).toInt()).single { it.date == today }.fajr
            // The row holds 24-hour text while the tab shows 12-hour, so 05:40 is looked for as
            // 5:40 AM.
            assertTrue(shows(LocalTime.parse(fajr).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))))
        }
    }

    @Test
    fun yearlyServerTableOpensOnTodaysMonthAndFindsADate() {
        val sydney = TimeZone.getTimeZone("Australia/Sydney")
        val year = Calendar.getInstance(sydney).get(Calendar.YEAR)
        launchOnPrayerTab().use {
            compose.onNodeWithContentDescription("Yearly Prayer Times").performClick()
            // Opens on the current month as Sydney's calendar sees it; waits up to ten seconds for
            // the server's table.
            compose.waitUntil(10_000) { shows(SimpleDateFormat("MMMM yyyy", Locale.US).apply { timeZone = sydney }.format(Date())) }
            search("june 21")
            // A query without a year pages to June of the current Sydney year, and that title must
            // sit inside the dialog.
            compose.onNode(hasText("June $year") and hasAnyAncestor(isDialog())).assertExists() // above the dock
            // The date cell takes its column's width, so the times sit under their headers.
            val date = compose.onNodeWithText("21 Jun", substring = true).fetchSemanticsNode().boundsInRoot
            // Widths compared in root coordinates: the June 21 date cell against the Date header.
            assertEquals(compose.onNodeWithText("Date").fetchSemanticsNode().boundsInRoot.width, date.width)
            // The left arrow pages back one month.
            arrow("June $year", -1)
            compose.onNodeWithText("May $year").assertExists()
            compose.onNodeWithContentDescription("Close").performClick()
            assertFalse(shows("Yearly Prayer Times"))
            // Back closes it too.
            compose.onNodeWithContentDescription("Yearly Prayer Times").performClick()
            // Back is pressed on the most recent dialog, which is the table.
            ShadowDialog.getLatestDialog().onBackPressed()
            assertFalse(shows("Yearly Prayer Times"))
        }
    }

    @Test
    fun yearlyComputedMonthsPageFromTheCurrentMonth() {
        // With a computed method the months are built locally, so the title is checked without
        // waiting.
        PrayerPrefs.save(app, PrayerConfig(method = CalcMethod.MWL))
        // The device's default zone, not Sydney's, gives the starting month here.
        val cal = Calendar.getInstance()
        val fmt = SimpleDateFormat("MMMM yyyy", Locale.US)
        val year = cal.get(Calendar.YEAR)
        launchOnPrayerTab().use {
            compose.onNodeWithContentDescription("Yearly Prayer Times").performClick()
            val title = fmt.format(cal.time)
            compose.onNodeWithText(title).assertExists()
            arrow(title, +1)
            // Moves cal one month forward in place, so December leads to January of the next year.
            compose.onNodeWithText(fmt.format(cal.apply { add(Calendar.MONTH, 1) }.time)).assertExists()
            // A year ten ahead still pages, so computed months are not bound to the current year.
            search("jun ${year + 10}")
            compose.onNodeWithText("June ${year + 10}").assertExists()
            // Without a year the search returns to June of the current year rather than staying in
            // year + 10.
            search("June 21")
            compose.onNodeWithText("June $year").assertExists()
            compose.onNodeWithText("21 Jun", substring = true).assertExists()
        }
    }

    @Test
    fun dateQueryParserAndAnnualOffsets() {
        val months = java.text.DateFormatSymbols(Locale.US).months
        // Results are (day, month, year), null where the query gives none; word order, case and
        // short month names do not matter, and - and , work as separators.
        assertEquals(Triple(21, 6, null), parseDateQuery("21 June", months))
        assertEquals(Triple(21, 6, null), parseDateQuery("jun 21", months))
        assertEquals(Triple(null, 6, null), parseDateQuery("June", months))
        assertEquals(Triple(null, null, 2030), parseDateQuery("2030", months))
        assertEquals(Triple(21, 9, 2030), parseDateQuery("21-Sept,2030", months))
        // A query such as day 32 with "ju" yields no field at all.
        assertEquals(Triple(null, null, null), parseDateQuery("32 ju", months))

        val rows = listOf(DayTimes("06-21", "21 Jun", "05:40", "12:00", "xx", "17:00", "23:50"))
        // With no offsets the same list instance comes back, not a copy.
        assertSame(rows, PrayerCalc.adjustAnnual(rows, PrayerConfig()))
        // Fajr 05:40 + 5 = 05:45; Isha 23:50 + 20 wraps past midnight to 00:10; Asr's unparseable
        // "xx" stays as it is, and Dhuhr and Maghrib keep their times.
        assertEquals(rows[0].copy(fajr = "05:45", asr = "xx", isha = "00:10"),
            PrayerCalc.adjustAnnual(rows, PrayerConfig(adj = mapOf("Fajr" to 5, "Asr" to 5, "Isha" to 20))).single())
    }

    @Test
    fun qiblaCompassFacesTheKaabaAndOpensTheArView() {
        // Launched without the Prayer tab; the compass page becomes the activity's whole content
        // below.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var sensors: SensorManager
            scenario.onActivity {
                sensors = it.getSystemService(SensorManager::class.java)
                shadowOf(it.getSystemService(LocationManager::class.java))
                    .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5074; longitude = -0.1278 }) // London
            }
            // A rotation vector sensor is registered with the shadow manager so the page has one
            // to listen to.
            val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
            shadowOf(sensors).addSensor(rotation)
            var state: QiblaState? = null
            var closed = false
            // setContent replaces MainActivity's UI; the page's state is captured for the wait
            // below, and its close callback sets closed.
            scenario.onActivity { it.setContent { QiblaCompassPage(rememberQiblaState().also { s -> state = s }) { closed = true } } }
            // From London the bearing reads 119°; before any sensor event the page shows
            // calibration.
            compose.onNodeWithText("119° from North").assertExists()
            compose.onNodeWithText("Calibrating compass…").assertExists()
            // Waits until the state's satellite value is set.
            compose.waitUntil(10_000) { state?.satellite != null }

            /** The phone lying flat, its top towards [azimuth]. */
            fun face(azimuth: Double) {
                // A rotation of -azimuth about the vertical axis as a quaternion: x and y are
                // zero, z is the sine of half the angle and the last value its cosine.
                val half = Math.toRadians(-azimuth / 2)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build())
            }
            // Facing exactly the bearing.
            face(119.0)
            compose.onNodeWithText("Facing Qibla").assertExists()
            // From 119° toward 209° a fifth of the 90° gap is 18°, so the page stands 18° off the
            // bearing and no longer counts as facing.
            face(209.0) // smoothed a fifth of the way: 137°
            compose.onNodeWithText("Turn until the arrow points up").assertExists()

            compose.onNodeWithText("AR View").performClick()
            compose.onNodeWithText("AR Qibla").assertExists()
            // Depth-first search through the view tree for the first PreviewView.
            fun find(v: View): PreviewView? = v as? PreviewView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            // The AR view is the latest dialog; its decor view holds the camera preview.
            val preview = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
            assertEquals(Color.rgb(0x2E, 0x3B, 0x4E), (preview.background as ColorDrawable).color) // the camera streams
            compose.onNode(hasContentDescription("Close") and hasAnyAncestor(isDialog())).performClick()
            assertFalse(shows("AR Qibla"))
            // After Close, the same preview's background turns black.
            assertEquals(Color.BLACK, (preview.background as ColorDrawable).color) // the camera is let go

            // Dragging the title down 300 px closes the page, which runs the callback.
            compose.onNodeWithText("Qibla Direction").performTouchInput { swipeDown(centerY, centerY + 300f) }
            assertTrue(closed)
        }
    }
}
