package au.com.valtetec.iqkradio.prayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The two-day body the station serves, parsed as PrayerRepo does, and the top bar's rules over it. */
class ScheduleTest {
    private val body = """{"days":[
        {"date":"2026-06-21","fajr":"05:40","sunrise":"07:00","dhuhr":"12:00","asr":"14:40","maghrib":"17:00","isha":"18:30"},
        {"date":"2026-06-22","fajr":"05:41"}]}"""
    private val schedule = PrayerRepo.parse(body)

    private fun at(hhmm: String, day: String = "2026-06-21"): Date =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Australia/Sydney") }
            .parse("$day $hhmm")!!

    @Test
    fun parseReadsTodayTomorrowFajrAndSunrise() {
        assertEquals(listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"), schedule.today.map { it.name })
        assertEquals(at("18:30"), schedule.today.last().time)
        assertEquals(at("05:41", "2026-06-22"), schedule.tomorrowFajr!!.time)
        assertEquals(at("07:00"), schedule.sunrise)
        assertEquals("Asr", schedule.next(at("12:00"))!!.name)
        assertEquals(schedule.tomorrowFajr, schedule.next(at("20:00")))
    }

    @Test
    fun parseSkipsBadTimesAndToleratesMissingDays() {
        val partial = PrayerRepo.parse("""{"days":[{"date":"2026-06-21","fajr":"05:40","dhuhr":"","asr":"xx"}]}""")
        assertEquals(listOf("Fajr"), partial.today.map { it.name })
        assertNull(partial.tomorrowFajr)
        assertNull(partial.sunrise)
        assertTrue(PrayerRepo.parse("{}").today.isEmpty())
    }

    @Test
    fun liveEventWindows() {
        // Ten minutes after a prayer it is current, with the next event up next; at exactly ten it is not.
        schedule.liveEvent(at("12:05"))!!.let {
            assertEquals("Dhuhr", it.name); assertTrue(it.isCurrent); assertEquals("Asr", it.upNextName)
        }
        schedule.liveEvent(at("12:10"))!!.let { assertEquals("Asr", it.name); assertFalse(it.shouldShow) }
        // The countdown shows from 90 minutes before, inclusive.
        schedule.liveEvent(at("13:10"))!!.let { assertTrue(it.shouldShow); assertTrue(it.showCountdown) }
        // Fajr keeps thirty minutes, and sunrise follows it.
        schedule.liveEvent(at("06:05"))!!.let { assertEquals("Fajr", it.name); assertEquals("Sunrise", it.upNextName) }
        schedule.liveEvent(at("06:30"))!!.let { assertEquals("Sunrise", it.name); assertTrue(it.shouldShow) }
        // Night: Isha current for two hours, then Fajr without countdown, then its countdown two hours before.
        schedule.liveEvent(at("20:00"))!!.let { assertEquals("Isha", it.name); assertTrue(it.isCurrent) }
        schedule.liveEvent(at("23:00"))!!.let { assertEquals("Fajr", it.name); assertFalse(it.showCountdown) }
        schedule.liveEvent(at("04:00", "2026-06-22"))!!.let { assertEquals("Fajr", it.name); assertTrue(it.showCountdown) }
        // Before the day's first event the same night rules count down to today's Fajr.
        schedule.liveEvent(at("04:00"))!!.let { assertEquals(at("05:40"), it.time); assertTrue(it.showCountdown) }
    }

    @Test
    fun nextTransitionFindsTheFirstMinuteTheBarChanges() {
        assertEquals(at("12:10"), schedule.nextTransition(at("12:05")))
        assertEquals(at("13:10"), schedule.nextTransition(at("12:30")))
        assertEquals(at("20:30"), schedule.nextTransition(at("20:00")))
    }
}
