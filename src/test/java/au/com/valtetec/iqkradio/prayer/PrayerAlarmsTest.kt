/*
 * Checks the four prayer schedulers by calling them directly, then reading what AlarmManager's
 * shadow holds: trigger times, windows, request codes and intent extras. An alarm is fired by
 * sending its PendingIntent and idling the main looper. This lets the receiver finish its work
 * before notifications are read back from the NotificationManager shadow. Prayer times are given
 * as minute offsets from a fixed now, which keeps the expected trigger times exact. The last test
 * launches MainActivity with its test extras, and again with a notification's content intent, to
 * reach the in-app prayed prompt.
 */
package au.com.valtetec.iqkradio.prayer

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.icu.util.IslamicCalendar
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.widget.WidgetState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** Athan, countdown, tracker and White Days: alarms armed, their broadcasts received, notifications posted. */
@RunWith(AndroidJUnit4::class)
class PrayerAlarmsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = AppHost.app
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Fixed once per test instance, so every at(...) and every minute difference in the tracker
     * plan is measured from the same instant.
     */
    private val now = System.currentTimeMillis()

    /**
     * Lets the schedulers take the exact-alarm path, which the athan test checks through
     * WINDOW_EXACT.
     */
    @Before fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * at(30) is now plus 1,800,000 ms; negative minutes give times already past.
     */
    private fun at(min: Int) = Date(now + min * 60_000L)
    /** Today's five prayers at these minutes from now. */
    private fun day(vararg min: Int, sunrise: Int? = null) =
        Schedule(PrayerTracker.PRAYERS.zip(min.toList()).map { (n, m) -> Prayer(n, at(m)) }, null, sunrise?.let(::at))
    /**
     * Keeps only alarms whose intent targets the given receiver, earliest first, so first() and
     * last() are the two ends of a series.
     */
    private fun alarms(receiver: Class<*>) = am.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }.sortedBy { it.triggerAtMs }
    private fun title(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TITLE)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after the send runs the broadcast through its receiver before the caller looks at
     * notifications or alarms.
     */
    private fun ShadowAlarmManager.ScheduledAlarm.fire() { operation!!.send(); idle() }

    @Test
    fun athanAlarmPostsTheNotificationWithTodaysRows() {
        // The cached day supplies the notification's five rows.
        WidgetState.cacheSchedule(app, PrayerCalc.cacheJson(day(-300, -120, 30, 150, 240)))
        AthanScheduler.toggle(app, Prayer("Fajr", at(-300)), true) // past: kept on, nothing armed
        AthanScheduler.toggle(app, Prayer("Asr", at(30)), true)
        // single() proves that only Asr was armed, at its own minute.
        val alarm = alarms(AthanReceiver::class.java).single()
        assertEquals(at(30).time, alarm.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(AthanScheduler.isEnabled(app, "Fajr"))

        alarm.fire()
        // The athan notification's id is the prayer name's hash code.
        val n = nm.getNotification("Asr".hashCode())
        assertEquals("It's time for Asr", title(n))
        // Inflating the big content view into a FrameLayout gives real views, which are then read
        // row by row through each row's name field.
        val rows = n.bigContentView.apply(app, FrameLayout(app)).findViewById<ViewGroup>(R.id.rows)
        assertEquals(PrayerTracker.PRAYERS,
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })

        AthanScheduler.cancel(app, "Asr")
        // Cancelling both removes the alarm and turns the prayer off.
        assertTrue(alarms(AthanReceiver::class.java).isEmpty())
        assertFalse(AthanScheduler.isEnabled(app, "Asr"))
    }

    @Test
    fun countdownShowsItsFormsAndTheTickRebuildsFromCache() {
        // Reschedules with the given day and returns the countdown notification, id 91000, or null
        // once it has been cleared.
        fun post(s: Schedule): Notification? { CountdownAlarm.reschedule(app, s); return nm.getNotification(91000) }
        // Dhuhr began 5 minutes ago and Asr is 30 minutes away. So the title is the current
        // prayer, and the text names the next prayer with its clock time.
        val current = day(-300, -5, 30, 150, 240)
        post(current)!!.let {
            assertEquals("Dhuhr", title(it))
            assertEquals("Next · Asr · ${PrayerRepo.clock(at(30))}", it.extras.getString(Notification.EXTRA_TEXT))
        }
        // The tick alarm is armed for the moment the schedule next changes form.
        assertEquals(current.nextTransition()!!.time, alarms(CountdownReceiver::class.java).single().triggerAtMs)
        // With Dhuhr an hour past, the title names the coming Asr instead.
        assertEquals("Next · Asr", title(post(day(-300, -60, 30, 150, 240))))
        // Sunrise 20 minutes ahead, before any later prayer, gives the Sunrise form.
        assertEquals("Sunrise", title(post(day(-40, 180, 300, 400, 500, sunrise = 20))))
        assertNull(post(day(-500, -180, 180, 300, 400))) // nothing within 90 minutes: cleared

        // The day cached at a place outside Sydney's zone, read back by a process that shows Sydney's clock.
        val saoPaulo = TimeZone.getTimeZone("America/Sao_Paulo")
        // The display zone is set to Sydney, while the cached day carries Sao Paulo's zone id.
        PrayerRepo.displayZoneId = "Australia/Sydney"
        WidgetState.cacheSchedule(app, PrayerCalc.cacheJson(Schedule(listOf(Prayer("Fajr", at(30))), null, tzId = saoPaulo.id)))
        // Firing the tick builds the notification from the newly cached day, not from the day last
        // passed to reschedule.
        alarms(CountdownReceiver::class.java).single().fire()
        assertEquals("Next · Fajr", title(nm.getNotification(91000)))
        val local = SimpleDateFormat("h:mm a", Locale.US).apply { timeZone = saoPaulo }.format(at(30))
        // The clock time comes out in the cached day's zone, not in the display zone.
        assertEquals("Adhan at $local", nm.getNotification(91000).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun trackerPlansCheckInsEvery15MinutesAndALastCall() {
        PrayerTracker.setEnabled(app, true)
        PrayerTracker.setPrayed(app, "Asr", true)
        // Fajr's first slot has passed; Dhuhr stops at six; Asr is prayed; Maghrib's window is too short;
        // Isha has no next Fajr to end it.
        PrayerTracker.reschedule(app, day(-20, 180, 420, 470, 500))
        // Each alarm becomes the prayer name plus its whole minutes from now, with ! marking the
        // final call.
        val plan = alarms(TrackerReceiver::class.java).map {
            val i = shadowOf(it.operation).savedIntent
            "${i.getStringExtra("name")} ${(it.triggerAtMs - now) / 60_000}" + if (i.getBooleanExtra("final", false)) "!" else ""
        }
        // The plan reads as check-ins 15 to 90 minutes after a prayer, plus a final call 20
        // minutes before the next prayer. Fajr at -20 has slots -5, 10, …, 70; -5 is past, so five
        // remain, and its final comes at 160 before Dhuhr at 180. Dhuhr at 180 gets 195 to 270,
        // with its final at 400 before Asr at 420.
        assertEquals(listOf("Fajr 10", "Fajr 25", "Fajr 40", "Fajr 55", "Fajr 70", "Fajr 160!",
            "Dhuhr 195", "Dhuhr 210", "Dhuhr 225", "Dhuhr 240", "Dhuhr 255", "Dhuhr 270", "Dhuhr 400!"), plan)
        assertEquals("Fajr|1".hashCode(), shadowOf(alarms(TrackerReceiver::class.java).first().operation!!).requestCode)

        PrayerTracker.setEnabled(app, false)
        PrayerTracker.reschedule(app, day(-20, 180, 420, 470, 500))
        // Once disabled, rescheduling leaves no tracker alarm.
        assertTrue(alarms(TrackerReceiver::class.java).isEmpty())
    }

    @Test
    fun trackerCheckIsMarkedPrayedOrDismissed() {
        PrayerTracker.setEnabled(app, true)
        PrayerTracker.reschedule(app, day(-20, 180, 420, 470, 500))
        fun series(name: String) = alarms(TrackerReceiver::class.java)
            .filter { shadowOf(it.operation).savedIntent.getStringExtra("name") == name }
        // Captured before firing, so the list still holds alarms that the prayed answer later
        // cancels.
        val fajr = series("Fajr")
        fajr.first().fire()
        val check = nm.getNotification(PrayerTracker.notifId("Fajr"))
        assertEquals("Have you prayed Fajr?", title(check))

        // Action 0 marks Fajr prayed, cancels Fajr's remaining alarms and clears its notification.
        check.actions[0].actionIntent.send(); idle() // Prayed ✓
        assertTrue(PrayerTracker.isPrayed(app, "Fajr"))
        assertTrue(series("Fajr").isEmpty())
        assertNull(nm.getNotification(PrayerTracker.notifId("Fajr")))
        // The captured PendingIntent can still be sent, but Fajr is already prayed, so nothing is
        // posted.
        fajr.last().fire() // a check already on its way posts nothing
        assertNull(nm.getNotification(PrayerTracker.notifId("Fajr")))

        series("Dhuhr").first().fire()
        // Action 1 clears the check without marking Dhuhr prayed.
        nm.getNotification(PrayerTracker.notifId("Dhuhr")).actions[1].actionIntent.send(); idle() // Not yet
        assertNull(nm.getNotification(PrayerTracker.notifId("Dhuhr")))
        assertFalse(PrayerTracker.isPrayed(app, "Dhuhr"))
    }

    @Test
    fun whiteDaysRemindAfterIshaBeforeDays13To15() {
        WhiteDaysScheduler.reschedule(app)
        val reminders = alarms(WhiteDaysReceiver::class.java)
        assertTrue(reminders.size in 3..6)
        val cfg = PrayerPrefs.load(app)
        // Umm al-Qura reckoning in Sydney's zone, used to check the day after each reminder.
        val hijri = IslamicCalendar(android.icu.util.TimeZone.getTimeZone("Australia/Sydney"))
        hijri.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)
        // Each reminder must fire five minutes after that day's Isha.
        for (r in reminders) {
            // adhan keeps the clock's milliseconds in its times, hence the second's tolerance
            assertEquals(PrayerCalc.ishaOn(app, cfg, Date(r.triggerAtMs)).time + 5 * 60_000.0, r.triggerAtMs.toDouble(), 1e3)
            hijri.time = Date(r.triggerAtMs + 12 * 3_600_000L) // the next morning
            assertTrue(hijri.get(IslamicCalendar.DAY_OF_MONTH) in 13..15)
        }

        // The reminders are cancelled first, so the count afterwards shows that the receiver armed
        // them again.
        reminders.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        reminders.first().fire()
        val n = nm.getNotification(94001)
        assertEquals("White Days", title(n))
        assertEquals(Notification.BigPictureStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(reminders.size, alarms(WhiteDaysReceiver::class.java).size) // planned again

        hijri.time = Date()
        val d = hijri.get(IslamicCalendar.DAY_OF_MONTH)
        val evening = Calendar.getInstance(TimeZone.getTimeZone("Australia/Sydney")).get(Calendar.HOUR_OF_DAY) >= 18
        // The widget's moon shows on Hijri days 13 to 15, and from 18:00 Sydney time on day 12.
        assertEquals(d in 13..15 || d == 12 && evening, WhiteDaysScheduler.isWidgetMoonActive(app))
        WhiteDaysScheduler.setEnabled(app, false)
        // Disabling removes every reminder and hides the moon.
        assertTrue(alarms(WhiteDaysReceiver::class.java).isEmpty())
        assertFalse(WhiteDaysScheduler.isWidgetMoonActive(app))
    }

    @Test
    fun mainActivityExtrasShowTheAthanAndPromptTheCheck() {
        // Granted so that no permissions panel covers the screen and notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // MainActivity connects to the radio service on start, so the service is bound first and
        // destroyed in finally.
        val radio = AppHost.bindRadioService()
        try {
            val hooks = Intent(app, MainActivity::class.java).putExtra("test_athan", "Isha").putExtra("test_check", "Dhuhr")
            // Closed at once: the extras post the athan and the check during start, and those
            // notifications outlast the activity.
            ActivityScenario.launch<MainActivity>(hooks).close()
            assertEquals("It's time for Isha", title(nm.getNotification("Isha".hashCode())))
            val check = nm.getNotification(PrayerTracker.notifId("Dhuhr"))
            assertEquals("Have you prayed Dhuhr?", title(check))

            // The check's tap opens the app with the in-app prompt.
            ActivityScenario.launch<MainActivity>(shadowOf(check.contentIntent).savedIntent).use {
                // The check's content intent opens the prompt; "Not now" closes it without
                // answering.
                compose.onNodeWithText("Not now").performClick()
                compose.onNodeWithText("Did you pray Dhuhr?").assertDoesNotExist()
            }
            ActivityScenario.launch<MainActivity>(shadowOf(check.contentIntent).savedIntent).use {
                compose.onNodeWithText("Yes").performClick()
                // Answering Yes shows a toast naming the prayer and closes the prompt.
                assertEquals("Dhuhr", ShadowToast.getTextOfLatestToast())
                compose.onNodeWithText("Did you pray Dhuhr?").assertDoesNotExist()
            }
        } finally {
            radio.destroy()
        }
    }
}
