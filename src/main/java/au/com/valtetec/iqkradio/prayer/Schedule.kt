package au.com.valtetec.iqkradio.prayer

import java.util.Date

/**
 * A day's prayer schedule plus the next day's Fajr, used to pick what the
 * next / current prayer is and how the top bar should render.
 *
 * Sunrise, when known, is tracked as an extra event the top bar can label.
 */
data class Schedule(
    val today: List<Prayer>,
    val tomorrowFajr: Prayer?,
    /** Sunrise for the day, or null if it isn't known. */
    val sunrise: Date? = null,
    /** IANA time zone id of the schedule. */
    val tzId: String = "Australia/Sydney",
) {

    /**
     * The next prayer after [now]. If every prayer time today has passed,
     * returns tomorrow's Fajr.
     */
    fun next(now: Date = Date()): Prayer? =
        today.firstOrNull { it.time.after(now) } ?: tomorrowFajr

    /** The most recent prayer whose time is not after [now]. */
    fun current(now: Date = Date()): Prayer? =
        today.lastOrNull { !it.time.after(now) }

    /**
     * What the top bar should show at [now], or null if there is nothing to
     * show.
     *
     *  - For 10 minutes after a prayer (30 minutes after Fajr or sunrise) that
     *    event is shown as current, with the following event as "up next".
     *  - Otherwise the upcoming event is shown with a countdown; it is visible
     *    when it is Fajr or sunrise, or when it is at most 90 minutes away.
     *  - Before the day's first event or after the last one, [nightEvent]
     *    decides between Isha and Fajr.
     */
    fun liveEvent(now: Date = Date()): LiveEvent? {
        // Today's labelled events: the prayers, plus sunrise after Fajr,
        // sorted by time.
        val events = mutableListOf<Ev>()
        for (p in today) {
            events.add(Ev(p.name, p.time, alwaysShow = p.name == "Fajr", isSunrise = false))
            // Sunrise is added only when today has a prayer named "Fajr", and once for each such
            // prayer.
            if (p.name == "Fajr" && sunrise != null) {
                events.add(Ev("Sunrise", sunrise, alwaysShow = true, isSunrise = true))
            }
        }
        // Sorting puts sunrise in time order even if the prayers come unsorted; sortBy is stable,
        // so equal times keep their insertion order.
        if (events.size > 1) events.sortBy { it.time.time }

        // after() is strict, so an event exactly at now counts as passed and becomes the previous
        // event.
        val nIdx = events.indexOfFirst { it.time.after(now) }

        // Nothing left today: fall back to the night state between the last
        // event and tomorrow's Fajr.
        if (nIdx < 0) {
            // The last event's time is passed as the Isha time, whatever that event is named.
            val lastPassed = events.lastOrNull()?.time
            return nightEvent(now, lastPassed, tomorrowFajr?.time)
        }

        // Before the day's very first event.
        if (nIdx == 0) return nightEvent(now, null, events[0].time)

        // nIdx is at least 1 here, so nIdx - 1 is a valid index.
        val prevEvent = events[nIdx - 1]
        val nextEvent = events[nIdx]

        // How long the previous event stays shown as current.
        val currentWindowMillis =
            if (prevEvent.name != "Fajr" && !prevEvent.isSunrise) 10 * 60_000L else 30 * 60_000L
        // Strict less-than: at exactly 10 (or 30) minutes after the event, the upcoming event is
        // shown instead.
        if (now.time - prevEvent.time.time < currentWindowMillis) {
            return LiveEvent(
                name = prevEvent.name,
                time = prevEvent.time,
                showCountdown = false,
                shouldShow = true,
                isSunrise = prevEvent.isSunrise,
                isCurrent = true,
                upNextName = nextEvent.name,
                upNextTime = nextEvent.time,
            )
        }

        // Upcoming event, shown once it is within 90 minutes unless it is
        // always shown.
        val msUntilNext = nextEvent.time.time - now.time
        // Inclusive, so an event exactly 90 minutes away is already shown.
        val inCountdownWindow = msUntilNext <= 90 * 60_000L
        return LiveEvent(
            name = nextEvent.name,
            time = nextEvent.time,
            showCountdown = true,
            shouldShow = nextEvent.alwaysShow || inCountdownWindow,
            isSunrise = nextEvent.isSunrise,
            isCurrent = false,
        )
    }

    /**
     * The night state between Isha ([ishaTime]) and Fajr ([fajrTime]):
     * a Fajr countdown from two hours before Fajr, Isha as current for two
     * hours after it, and Fajr without a countdown in between.
     */
    private fun nightEvent(now: Date, ishaTime: Date?, fajrTime: Date?): LiveEvent? {
        // With no Fajr time, Isha stays current with no end; if both times are null, the result is
        // null.
        val fajr = fajrTime ?: return ishaTime?.let {
            LiveEvent(
                name = "Isha",
                time = it,
                showCountdown = false,
                shouldShow = true,
                isSunrise = false,
                isCurrent = true,
            )
        }
        // This check runs before the Isha check, so within two hours of Fajr the countdown wins
        // even if Isha ended less than two hours ago.
        if (now.time >= fajr.time - 2 * 60 * 60_000L) {
            return LiveEvent(
                name = "Fajr",
                time = fajr,
                showCountdown = true,
                shouldShow = true,
                isSunrise = false,
                isCurrent = false,
            )
        }
        if (ishaTime != null && now.time < ishaTime.time + 2 * 60 * 60_000L) {
            return LiveEvent(
                name = "Isha",
                time = ishaTime,
                showCountdown = false,
                shouldShow = true,
                isSunrise = false,
                isCurrent = true,
                upNextName = "Fajr",
                upNextTime = fajr,
            )
        }
        return LiveEvent(
            name = "Fajr",
            time = fajr,
            showCountdown = false,
            shouldShow = true,
            isSunrise = false,
            isCurrent = false,
        )
    }

    /** What the top bar should render for a given moment. */
    data class LiveEvent(
        val name: String,
        val time: Date,
        /** Show a countdown to [time]. */
        val showCountdown: Boolean,
        /** Whether the event is shown at all. */
        val shouldShow: Boolean,
        /** The event is sunrise rather than a prayer. */
        val isSunrise: Boolean,
        /** The event has already started and is shown as current. */
        val isCurrent: Boolean,
        /** The event following the current one, if any. */
        val upNextName: String? = null,
        val upNextTime: Date? = null,
    )

    private data class Ev(
        val name: String,
        val time: Date,
        val alwaysShow: Boolean,
        val isSunrise: Boolean,
    )

    /**
     * A compact summary of everything that affects the displayed top-bar state
     * at [date]. Two moments with equal signatures render the same state.
     */
    private fun signature(date: Date): String =
        liveEvent(date)?.let { ev ->
            if (ev.shouldShow) "${ev.name}|${ev.showCountdown}|${ev.isCurrent}|${ev.isSunrise}|${ev.time.time}"
            else "hidden"
        } ?: "none"

    /**
     * The first minute boundary after [from] at which the top-bar state
     * changes, scanning up to 28 hours ahead. Returns null if the state
     * doesn't change within that range.
     */
    fun nextTransition(from: Date = Date()): Date? {
        val fromSig = signature(from)
        // Rounds up to the next whole minute, strictly after from: from.time = 125_000 gives
        // 180_000, and from.time = 120_000 gives 180_000 too.
        var t = (from.time / 60_000L + 1) * 60_000L
        // At most 28 * 60 = 1680 minute steps are checked, each calling liveEvent once.
        val endMs = from.time + 28 * 60 * 60_000L

        while (t <= endMs) {
            // Every hidden state shares the signature "hidden", so a change between two hidden
            // events is not reported as a transition.
            if (signature(Date(t)) != fromSig) {
                return Date(t)
            }
            t += 60_000L
        }
        return null
    }
}
