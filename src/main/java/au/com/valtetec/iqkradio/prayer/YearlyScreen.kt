/*
 * Shows a full-screen table of daily Fajr, Dhuhr, Asr, Maghrib and Isha times, one month per page
 * of a horizontal pager. Data comes from one of two sources. For computed methods, each page asks
 * PrayerCalc.monthTable for its own month, and the page count grows as the user pages forward. For
 * the server method, rows from loadYearlyRows are loaded once and grouped into month pages. A
 * search field feeds parseDateQuery and runSearch, which scroll the pager and set highlightDate;
 * each page then scrolls its own list to the matching row and tints it.
 */
package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold
import au.com.valtetec.iqkradio.ui.mid

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Yearly table of the full prayer calendar, paged a month at a time. Computed methods page
 *  through an expanding horizon of months (no max date); the server method pages through the
 *  downloaded calendar month by month. */
@Composable
fun YearlyScreen(cfg: PrayerConfig, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The zone comes from PrayerCalc.zoneId(cfg) rather than the device, so "today" and the
    // opening month follow the configured location; it is recomputed whenever cfg changes.
    val tz = remember(cfg) { TimeZone.getTimeZone(PrayerCalc.zoneId(cfg)) }
    // English month names indexed from 0, shared by the server labels, the search parser and
    // titleFor.
    val monthNames = remember { DateFormatSymbols(Locale.US).months }
    val nowCal = remember(cfg) { Calendar.getInstance(tz) }
    // startYear and curMonth fix the computed paging: page p shows month p % 12 + 1 of year
    // startYear + p / 12, so page 0 is January of startYear and the current month is page
    // curMonth.
    val startYear = remember(cfg) { nowCal.get(Calendar.YEAR) }
    val curMonth = remember(cfg) { nowCal.get(Calendar.MONTH) } // 0-11
    // Full "yyyy-MM-dd" for today in the configured zone; computed row dates are compared against
    // it to place the today marker.
    val todayFull = remember(cfg) {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }.format(Date())
    }
    val todayKey = remember { PrayerRepo.todayKey() }

    val isComputed = !cfg.method.usesServer
    // Each entry is (page title, rows of that month); it stays empty until the server calendar
    // loads and resets when cfg changes.
    var serverMonths by remember(cfg) { mutableStateOf<List<Pair<String, List<DayTimes>>>>(emptyList()) }

    // Server method: load the whole downloaded calendar, grouped by month.
    LaunchedEffect(cfg) {
        if (!isComputed) {
            // Loading runs on the IO dispatcher so the composition thread is not blocked.
            val rows = withContext(Dispatchers.IO) { loadYearlyRows(cfg) }
            // The first two characters of each row date are taken as the month, and the sorted map
            // orders groups as "01" to "12". The label is that month's name plus startYear, or the
            // raw two characters when they are not 1 to 12.
            serverMonths = rows.groupBy { it.date.take(2) }.toSortedMap().map { (mm, dr) ->
                val name = mm.toIntOrNull()?.takeIf { it in 1..12 }?.let { monthNames[it - 1] } ?: mm
                "$name $startYear" to dr
            }
        }
    }

    // Computed methods: open on the current month and grow the range a year at a time (60 up front).
    var horizonMonths by remember(cfg) { mutableStateOf(60) }
    // Computed mode starts at 60 months (five years), so it never reaches zero pages; only a
    // server calendar that has not loaded yet gives zero.
    val pageCount = if (isComputed) horizonMonths else serverMonths.size
    // Spinner while the server calendar is still loading.
    if (pageCount == 0) {
        Box(Modifier.fillMaxSize().background(deep), Alignment.Center) {
            CircularProgressIndicator(color = gold)
        }
        return
    }

    // Computed mode opens on curMonth. Server mode opens on page 0 and is moved to today's month
    // by the effect below once data arrives.
    val pagerState = rememberPagerState(
        initialPage = if (isComputed) curMonth else 0,
        pageCount = { pageCount }
    )

    // Server method: jump to the page containing today once the calendar loads.
    LaunchedEffect(serverMonths) {
        if (!isComputed && serverMonths.isNotEmpty()) {
            // Picks the month group holding a row whose date equals todayKey; if no row matches,
            // the pager stays on the first month.
            val idx = serverMonths.indexOfFirst { (_, dr) -> dr.any { it.date == todayKey } }
            if (idx >= 0) pagerState.scrollToPage(idx)
        }
    }

    // Computed methods: grow the horizon whenever the user nears the end.
    LaunchedEffect(pagerState.currentPage) {
        // Two pages before the end, another year is appended; for example, reaching page 58 of 60
        // raises the count to 72.
        if (isComputed && pagerState.currentPage >= horizonMonths - 2) {
            horizonMonths += 12
        }
    }

    // The query has no key, so it survives a cfg change, while highlightDate is reset by one.
    var query by remember { mutableStateOf("") }
    // Date handed to the visible page once a search resolves it.
    var highlightDate by remember(cfg) { mutableStateOf("") }

    /** Finds a date typed as "day month", "month day", or a bare month, and scrolls to it.
     *  A day-level match also flags the row via `highlightDate`. */
    fun runSearch() {
        val (dayAny, monthAny, yearAny) = parseDateQuery(query, monthNames)
        // A query with no recognised day, month or year does nothing and leaves any earlier
        // highlight in place.
        if (dayAny == null && monthAny == null && yearAny == null) return
        var h = ""
        if (!isComputed) {
            // With no month typed, server search uses today's month from the first two characters
            // of todayKey, then January.
            val targetMonth = monthAny ?: todayKey.take(2).toIntOrNull() ?: 1
            // A page matches by the month of its first row; if no page matches, the pager stays
            // where it is, but a typed day still sets the highlight.
            val idx = serverMonths.indexOfFirst { (_, dr) ->
                dr.firstOrNull()?.date?.take(2)?.toIntOrNull() == targetMonth
            }
            if (idx >= 0) scope.launch { pagerState.scrollToPage(idx) }
            // Server rows are matched by an "MM-dd" key; for example, "3 March" gives "03-03".
            if (dayAny != null) h = String.format(Locale.US, "%02d-%02d", targetMonth, dayAny)
        } else {
            // Typed years are clamped to startYear through startYear + 100. A missing month means
            // January, so a bare "21" goes to January 21 of startYear.
            val year = (yearAny ?: startYear).coerceIn(startYear, startYear + 100)
            val month = monthAny ?: 1
            // Example: startYear + 1 and month 6 give target 12 + 5 = 17. max keeps the target
            // from going below page 0.
            val target = max(0, (year - startYear) * 12 + (month - 1))
            // Growing to target + 2 keeps the target from being the final page, which would
            // trigger yet another growth step.
            if (target >= horizonMonths - 1) horizonMonths = target + 2
            // The pager takes the new count at the next composition; scrolling earlier would stop at the old end.
            scope.launch { snapshotFlow { pagerState.pageCount }.first { it > target }; pagerState.scrollToPage(target) }
            // Computed rows are matched by a full "yyyy-MM-dd" key built from the clamped year,
            // the defaulted month and the typed day.
            if (dayAny != null) h = String.format(Locale.US, "%04d-%02d-%02d", year, month, dayAny)
        }
        // A search without a day leaves h empty, which clears any earlier highlight.
        highlightDate = h
    }

    Column(Modifier.fillMaxSize().background(deep)) {
        // Title bar with close (X) button; the subtitle names the active method and location.
        val subtitle = if (isComputed) {
            // The location label prefers GPS, then the custom name, then a generic label when the
            // custom name is blank.
            val loc = when {
                cfg.useGPS -> "My location"
                cfg.customName.isBlank() -> "Custom location"
                else -> cfg.customName
            }
            "${cfg.method.title} · $loc"
        } else {
            "Demo Broadcaster (Official) · Sydney"
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 44.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.yearly_prayer_times), color = gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = gold.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
            // The close button only calls onClose; this screen keeps no state that needs saving.
            Icon(Icons.Filled.Close, "Close",
                modifier = Modifier.size(34.dp).background(mid, RoundedCornerShape(50)).padding(6.dp)
                    .clickableNoRipple(onClose),
                tint = Color.White)
        }

        // Date search — type a date (e.g. "21 June", "June 21", or just "June").
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            trailingIcon = {
                Icon(Icons.Filled.Search, "Search", tint = gold,
                    modifier = Modifier.clickableNoRipple { runSearch() })
            },
            placeholder = { Text("Search a date (e.g. 21 June)") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { runSearch() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                focusedBorderColor = gold, unfocusedBorderColor = gold.copy(alpha = 0.4f)),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        )

        // Month navigation bar.
        Row(
            Modifier.fillMaxWidth().background(mid).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back is disabled on page 0. Forward is disabled on the last page, which in computed
            // mode keeps moving as the horizon grows.
            NavBtn(Icons.Filled.ChevronLeft, enabled = pagerState.currentPage > 0) {
                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
            }
            // The title is derived from the current page and recomputed on every recomposition, so
            // it follows swipes as well as button taps.
            Text(
                titleFor(isComputed, monthNames, startYear, serverMonths, pagerState.currentPage),
                color = gold, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f)
            )
            NavBtn(Icons.Filled.ChevronRight, enabled = pagerState.currentPage < pageCount - 1) {
                scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
            }
        }

        // Column headers.
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
            Th(stringResource(R.string.date), 2.2f)
            Th(stringResource(R.string.fajr), 1f); Th(stringResource(R.string.dhuhr), 1f); Th(stringResource(R.string.asr), 1f)
            Th(stringResource(R.string.maghrib), 1f); Th(stringResource(R.string.isha), 1f)
        }
        Divider(color = gold.copy(alpha = 0.35f))

        // One page = one month.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            val rows = if (isComputed) {
                // Each month's table is remembered per (cfg, page), so swiping back to a page
                // reuses the rows already built for it.
                remember(cfg, page) {
                    PrayerCalc.monthTable(ctx, cfg, startYear + page / 12, page % 12 + 1)
                }
            } else {
                // getOrNull gives an empty page if the index is out of range while serverMonths is
                // changing.
                serverMonths.getOrNull(page)?.second ?: emptyList()
            }
            val listState = rememberLazyListState()
            // If the highlighted date is in this month, scroll to it & mark row amber.
            val anchorIdx = remember(highlightDate, rows) { rows.indexOfFirst { it.date == highlightDate } }
            LaunchedEffect(highlightDate, pagerState.currentPage, rows) {
                // The scroll runs when this page is the current page or adjacent to it, so
                // neighbouring pages the pager has already composed are also aligned when the user
                // lands on them. It runs again whenever the highlight, the current page or the
                // rows change.
                if (anchorIdx >= 0 && kotlin.math.abs(pagerState.currentPage - page) <= 1) {
                    listState.animateScrollToItem(anchorIdx)
                }
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                items(rows) { d ->
                    val isHL = d.date == highlightDate
                    // Computed rows carry full dates and are compared with todayFull; server rows
                    // are compared with todayKey.
                    val isToday = if (isComputed) d.date == todayFull else d.date == todayKey
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 38.dp)
                            .background(if (isHL) gold.copy(alpha = 0.22f) else gold.copy(alpha = 0.06f))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A bullet marks today. Highlighted rows and today's row both get gold
                        // text, but only the highlighted row gets the stronger background tint.
                        Text(
                            d.label + if (isToday) " •" else "",
                            modifier = Modifier.weight(2.2f),
                            color = when { isHL -> gold; isToday -> gold; else -> Color.White.copy(alpha = 0.9f) },
                            fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace
                        )
                        Td(d.fajr, 1f); Td(d.dhuhr, 1f); Td(d.asr, 1f)
                        Td(d.maghrib, 1f); Td(d.isha, 1f)
                    }
                }
            }
        }
    }
}

@Composable
private fun NavBtn(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button is drawn dimmed and gets no click modifier at all, rather than receiving a
    // no-op handler.
    Icon(icon, null,
        modifier = Modifier.size(34.dp).then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier),
        tint = if (enabled) gold else Color.White.copy(alpha = 0.25f))
}

/** Pulls an optional day / month / year out of a free-form date query. 4-digit numbers are years,
 *  other numbers from 1 to 31 are days of month, and a token whose first three letters begin a
 *  month name maps to that month (1-12). */
internal fun parseDateQuery(q: String, months: Array<String>): Triple<Int?, Int?, Int?> {
    var day: Int? = null; var month: Int? = null; var year: Int? = null
    // The query is lowercased and split on anything that is not a letter or digit; for example,
    // "21 June, 2030" gives "21", "june" and "2030", which parse as day 21, month 6 and year 2030.
    for (tok in q.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }) {
        val n = tok.toIntOrNull()
        // Four digits always mean a year. Other numbers count only from 1 to 31. A later token of
        // the same kind overwrites an earlier one, and a token mixing letters and digits, such as
        // "21st", matches nothing.
        if (n != null) { if (tok.length == 4) { year = n } else if (n in 1..31) { day = n } }
        else if (tok.length >= 3) {
            // Only the first three letters are compared as a prefix, so "jun", "june" and "junk"
            // all give June; tokens shorter than three letters are skipped.
            val idx = months.indexOfFirst { it.lowercase().startsWith(tok.take(3)) }
            // The range check drops misses (index -1) and keeps only the twelve real months.
            if (idx in 0..11) month = idx + 1
        }
    }
    return Triple(day, month, year)
}

/**
 * Header cell; weights must match the Td weights in each row (2.2 for the date, 1 for each prayer)
 * so the columns line up.
 */
@Composable
private fun RowScope.Th(text: String, weight: Float) = Text(
    text, modifier = Modifier.weight(weight), color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold
)

/**
 * Data cell with a default near-white colour that callers may override.
 */
@Composable
fun RowScope.Td(text: String, weight: Float, color: Color = Color.White.copy(alpha = 0.9f)) = Text(
    text, modifier = Modifier.weight(weight), color = color, fontSize = 12.sp, fontFamily = FontFamily.Monospace
)

/**
 * Computed titles use the same page-to-month mapping as the pager pages; server titles are the
 * stored labels, or empty when the page is out of range.
 */
private fun titleFor(computed: Boolean, months: Array<String>, startYear: Int, server: List<Pair<String, List<DayTimes>>>, page: Int): String =
    if (computed) "${months[page % 12]} ${startYear + page / 12}" else server.getOrNull(page)?.first ?: ""
