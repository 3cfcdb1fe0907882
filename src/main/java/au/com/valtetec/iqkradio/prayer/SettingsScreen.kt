/*
 * Renders the prayer-times settings screen as one full-height Compose column: a fixed header with
 * close and Save, then scrolling cards for a live preview, calculation method, Asr rule, location,
 * per-prayer minute adjustments, White Days reminders and an Athan mute row. Edits go into a local
 * draft PrayerConfig that is loaded once from PrayerPrefs and is stored only when Save is tapped;
 * Save then reschedules White Days and calls onClose. The White Days switch and the mute row act
 * on their schedulers at once instead of waiting for Save. City search runs the platform Geocoder
 * off the main thread in runSearch and merges the found coordinates into the draft. previewRows
 * turns the draft, plus any server Schedule, into the formatted rows that the preview card shows.
 */
package au.com.valtetec.iqkradio.prayer

import android.content.Context
import android.location.Geocoder
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.ui.accent
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold
import au.com.valtetec.iqkradio.ui.mid
import au.com.valtetec.iqkradio.ui.methodTitle
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are the names whose Athan alarms the mute row cancels one by one; the fine-tune card uses
 * the same names as keys of the adj map.
 */
private val PRAYERS = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")

/**
 * The screen uses the server Schedule, which may be null, only for the preview card. onClose is
 * called by the close icon and again after a Save.
 */
@Composable
fun SettingsScreen(schedule: Schedule?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft is read from PrayerPrefs only when this composable enters composition, so leaving
    // through the close icon drops every unsaved edit.
    var draft by remember { mutableStateOf(PrayerPrefs.load(ctx)) }
    // This holds the raw search text. It is separate from draft.customName, which changes only
    // after a lookup succeeds.
    var city by remember { mutableStateOf("") }
    // While this is true the search icon is replaced by an hourglass; runSearch sets it before the
    // lookup and clears it afterwards.
    var searching by remember { mutableStateOf(false) }
    // This holds the last lookup failure message, and blank means no error is shown. A new search
    // clears it before the lookup starts.
    var searchErr by remember { mutableStateOf("") }
    // Unlike the draft fields, this flag mirrors WhiteDaysScheduler directly and is written back
    // on every toggle.
    var whiteDays by remember { mutableStateOf(WhiteDaysScheduler.isEnabled(ctx)) }

    // This is recomputed on each recomposition from the draft, so choosing another method at once
    // dims the Asr segment and swaps the location controls for a note.
    val usesServer = draft.method.usesServer

    Column(Modifier.fillMaxSize().background(deep)) {
        // Header bar: close · title · Save
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 44.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closes the screen without writing the draft, so any unsaved changes are lost.
            Icon(
                Icons.Filled.Close, contentDescription = "Close",
                modifier = Modifier.size(34.dp)
                    .background(mid, CircleShape)
                    .padding(6.dp)
                    .clickableNoRipple(onClose),
                tint = Color.White,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.prayer_times),
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp,
                modifier = Modifier.weight(1f),
            )
            // Server-based methods are saved with the standard Asr and GPS location.
            Text(
                stringResource(R.string.save),
                color = deep, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                modifier = Modifier
                    .background(gold, RoundedCornerShape(50))
                    .padding(horizontal = 18.dp, vertical = 8.dp)
                    .clickableNoRipple {
                        // For a server method the saved config forces standard Asr and GPS
                        // whatever the draft holds. For example, a draft with hanafiAsr = true and
                        // useGPS = false is stored as false and true, while a calculated method is
                        // stored exactly as drafted.
                        val toSave = if (draft.method.usesServer)
                            draft.copy(hanafiAsr = false, useGPS = true) else draft
                        PrayerPrefs.save(ctx, toSave)
                        // The reschedule runs only after PrayerPrefs.save has been called, and
                        // onClose comes last, so the screen leaves only after both have run.
                        WhiteDaysScheduler.reschedule(ctx)
                        onClose()
                    },
            )
        }

        // weight(1f) gives this scrolling body all the height below the header, so the header with
        // Save stays in place while the cards scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // Today preview — follows the draft selection.
            Card(stringResource(R.string.today_preview)) {
                // The preview is given the draft, not the stored prefs, so it follows unsaved
                // choices as they are made.
                TodayPreview(ctx, schedule, usesServer, draft)
            }
            Spacer(Modifier.height(14.dp))

            // Calculation method ─────────────────────────────────────────
            Card(stringResource(R.string.calc_method)) {
                // One selectable row is drawn per CalcMethod constant, in declaration order. A tap
                // only replaces the draft's method; nothing is stored until Save.
                CalcMethod.values().forEachIndexed { idx, m ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickableNoRipple { draft = draft.copy(method = m) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A row shows as selected by enum equality with the draft's method, so
                        // exactly one row shows as checked.
                        val selected = draft.method == m
                        Icon(
                            if (selected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = null, modifier = Modifier.size(22.dp),
                            tint = if (selected) gold else Color.White.copy(alpha = 0.35f),
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                methodTitle(m),
                                color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                            )
                            Text(
                                m.subtitle, color = Color.White.copy(alpha = 0.5f),
                                fontSize = 11.sp,
                            )
                        }
                        // The badge is tied to QK_RADIO itself, not to the selection, so it shows
                        // even when another method is chosen.
                        if (m == CalcMethod.QK_RADIO) {
                            Text(
                                stringResource(R.string.default_badge),
                                color = deep, fontWeight = FontWeight.Black, fontSize = 9.sp,
                                modifier = Modifier
                                    .background(accent, RoundedCornerShape(50))
                                    .padding(horizontal = 6.dp, vertical = 3.dp),
                            )
                        }
                    }
                    // Dividers go only between rows: with N methods there are N − 1 dividers, and
                    // none after the last.
                    if (idx != CalcMethod.values().lastIndex) {
                        Divider(color = Color.White.copy(alpha = 0.08f))
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // Asr calculation ────────────────────────────────────────────
            Card(stringResource(R.string.asr_method)) {
                // The order of this list sets the index mapping: index 0 is standard and index 1
                // is Hanafi.
                val opts = listOf(
                    stringResource(R.string.standard),
                    stringResource(R.string.hanafi),
                )
                // Under a server method the control is disabled, so taps are ignored but the
                // draft's current choice still shows, dimmed. Save forces standard Asr in that
                // case anyway.
                Segmented(opts, if (draft.hanafiAsr) 1 else 0, disabled = usesServer) {
                    draft = draft.copy(hanafiAsr = it == 1)
                }
                Spacer(Modifier.height(4.dp))
                // The hint text switches with the mode, telling server users that Asr is fixed and
                // calculated-method users what Hanafi changes.
                Text(
                    stringResource(
                        if (usesServer) R.string.asr_hint_server else R.string.asr_hint_hanafi
                    ),
                    color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(14.dp))

            // Location — only for your own calculated method ─────────────
            Card(stringResource(R.string.location)) {
                // Server methods get only an explanatory note here; the GPS switch and city search
                // appear only for calculated methods.
                if (usesServer) {
                    Text(
                        stringResource(R.string.save_loc_note),
                        color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.use_my_location),
                            color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(
                            checked = draft.useGPS,
                            onCheckedChange = { draft = draft.copy(useGPS = it) },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = accent,
                            ),
                        )
                    }
                    // City search appears only with GPS off. A successful lookup also sets useGPS
                    // to false, so its result sticks either way.
                    if (!draft.useGPS) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The keyboard's Search action and the icon below call runSearch the
                            // same way. The last lambda applies the transform to draft as it is
                            // when the lookup finishes, so edits made during the search are kept.
                            OutlinedTextField(
                                value = city, onValueChange = { city = it },
                                placeholder = { Text("City") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = {
                                    runSearch(ctx, scope, city, { searching = it }, { searchErr = it }, { draft = it(draft) })
                                }),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                                    focusedBorderColor = gold, unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                                ),
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            // The icon shows an hourglass while a lookup is running and a
                            // magnifier otherwise; its click starts the same search as the
                            // keyboard action.
                            Icon(
                                if (searching) Icons.Filled.HourglassEmpty else Icons.Filled.Search,
                                contentDescription = "Search",
                                modifier = Modifier
                                    .size(40.dp)
                                    .background(gold, CircleShape)
                                    .padding(9.dp)
                                    .clickableNoRipple {
                                        runSearch(ctx, scope, city, { searching = it }, { searchErr = it }, { draft = it(draft) })
                                    },
                                tint = deep,
                            )
                        }
                        // The chosen place name appears as soon as a lookup sets it, before Save.
                        if (draft.customName.isNotBlank()) {
                            Text(
                                "📍 ${draft.customName}",
                                color = accent, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // Only the latest failure is shown, because each new search clears
                        // searchErr first.
                        if (searchErr.isNotBlank()) {
                            Text(
                                searchErr, color = Color(0xFFFF8888), fontSize = 12.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // Fine-tune adjusts ──────────────────────────────────────────
            Card(stringResource(R.string.fine_tune)) {
                // Each row reads and writes the adj entry for its own name. The Maghrib row's
                // label adds "(sunset)", but its key stays the bare name "Maghrib".
                StepperRow("Fajr", draft.adjOf("Fajr")) { draft = draft.withAdj("Fajr", it) }
                StepperRow("Dhuhr", draft.adjOf("Dhuhr")) { draft = draft.withAdj("Dhuhr", it) }
                StepperRow("Asr", draft.adjOf("Asr")) { draft = draft.withAdj("Asr", it) }
                StepperRow("Maghrib (sunset)", draft.adjOf("Maghrib")) { draft = draft.withAdj("Maghrib", it) }
                StepperRow("Isha", draft.adjOf("Isha")) { draft = draft.withAdj("Isha", it) }
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.fine_tune_note),
                    color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
            }
            Spacer(Modifier.height(14.dp))

            // White Days fasting reminders ────────────────────────────────
            Card(stringResource(R.string.white_days_fasting)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.white_days_remind),
                        color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // The setting is written through WhiteDaysScheduler at once, outside the
                    // draft, so it survives even if the screen is closed without saving.
                    Switch(
                        checked = whiteDays,
                        onCheckedChange = {
                            whiteDays = it
                            WhiteDaysScheduler.setEnabled(ctx, it)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = accent,
                        ),
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.white_days_settings_desc),
                    color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(14.dp))

            // Mute Athan at Prayer Times
            Row(
                Modifier.fillMaxWidth()
                    .background(mid, RoundedCornerShape(14.dp))
                    .border(1.dp, gold.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                    .clickableNoRipple {
                        // The "mute" is per-prayer cancellation.
                        PRAYERS.forEach { AthanScheduler.cancel(ctx, it) }
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's click cancels the Athan for every name in PRAYERS straight away,
                // without touching the draft or waiting for Save. This icon and text only label
                // the row.
                Icon(Icons.Filled.NotificationsOff, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = gold)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.mute_athan),
                    color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(10.dp))

            Text(
                "iValtetec · version 2.0",
                color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                modifier = Modifier.padding(8.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shared rounded panel with a small gold title, an 8dp gap, then the caller's content. The content
 * runs in a ColumnScope, so cards can stack children and use Spacer heights inside it.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(mid, RoundedCornerShape(18.dp))
            .border(1.dp, gold.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Text(
            title, color = gold.copy(alpha = 0.85f),
            fontWeight = FontWeight.Black, fontSize = 11.sp, letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Equal-width pill buttons, with the option at index selected filled gold; with two options and
 * selected = 1, the second pill is highlighted. When disabled, the whole row drops to half alpha
 * and taps are swallowed inside the click handler, so the highlight still follows selected.
 */
@Composable
private fun Segmented(options: List<String>, selected: Int, disabled: Boolean, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().alpha(if (disabled) 0.5f else 1f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, label ->
            Box(
                Modifier
                    .weight(1f)
                    .background(if (selected == i) gold else Color.White.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
                    .clickableNoRipple { if (!disabled) onSelect(i) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected == i) deep else Color.White.copy(alpha = 0.7f),
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * A stateless stepper: minus and plus step the value by one within 0..15, so minus at 0 sends 0
 * again and plus at 15 sends 15. The caller must feed the new value back in for the displayed
 * number to change.
 */
@Composable
private fun StepperRow(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        Icon(
            Icons.Filled.Remove, contentDescription = "−",
            modifier = Modifier.size(30.dp).background(Color.White.copy(alpha = 0.08f), CircleShape)
                .padding(5.dp).clickableNoRipple { onChange((value - 1).coerceAtLeast(0)) },
            tint = Color.White,
        )
        // The number is always shown with a leading plus sign and turns gold once it is above
        // zero, for example "+0" dimmed and "+3" gold.
        Text(
            "+$value", color = if (value > 0) gold else Color.White.copy(alpha = 0.5f),
            fontWeight = FontWeight.Bold, fontSize = 15.sp,
            modifier = Modifier.width(40.dp), textAlign = TextAlign.Center,
        )
        Icon(
            Icons.Filled.Add, contentDescription = "+",
            modifier = Modifier.size(30.dp).background(Color.White.copy(alpha = 0.08f), CircleShape)
                .padding(5.dp).clickableNoRipple { onChange((value + 1).coerceAtMost(15)) },
            tint = Color.White,
        )
    }
}

/**
 * Copies adj into a new mutable map, so the receiver's own map is not modified, and clamps again
 * to 0..15; withAdj("Asr", 20) stores 15. The returned copy differs from the old config, so the
 * preview's remember recomputes.
 */
private fun PrayerConfig.withAdj(name: String, v: Int): PrayerConfig {
    val map = adj.toMutableMap(); map[name] = v.coerceIn(0, 15); return copy(adj = map)
}

/**
 * Looks up a place name and, on success, passes applyChange a transform that switches the config
 * to custom coordinates. Queries that are blank after trimming return before any state changes.
 * The work runs in the composition's coroutine scope, so it is cancelled if the screen leaves
 * composition.
 */
private fun runSearch(
    ctx: Context,
    scope: CoroutineScope,
    query: String,
    setSearching: (Boolean) -> Unit,
    setErr: (String) -> Unit,
    applyChange: ((PrayerConfig) -> PrayerConfig) -> Unit,
) {
    val q = query.trim()
    if (q.isEmpty()) return
    // The spinner starts and the old error clears before launching, so a previous failure message
    // disappears as soon as a new search begins.
    setSearching(true); setErr("")
    scope.launch {
        // The Geocoder call blocks, so it runs on the IO dispatcher. runCatching turns any thrown
        // exception into null, which is then handled the same way as "no result".
        val addr = withContext(Dispatchers.IO) {
            runCatching {
                // The synchronous overload is asked for at most one match; the safe call and
                // firstOrNull cover both a null list and an empty one.
                @Suppress("DEPRECATION")
                Geocoder(ctx, Locale.getDefault()).getFromLocationName(q, 1)?.firstOrNull()
            }.getOrNull()
        }
        // The spinner is cleared on both paths, after the lookup returns and before its result is
        // handled.
        setSearching(false)
        if (addr == null) {
            setErr("Couldn't find that place.")
        } else {
            // The display name falls back from locality to admin area to feature name, and finally
            // to the trimmed query text.
            val name = addr.locality ?: addr.adminArea ?: addr.featureName ?: q
            // Approximate timezone offset from longitude (15° per hour).
            val offH = (addr.longitude / 15.0).roundToInt().coerceIn(-12, 14)
            // Worked offsets: longitude 151.21 / 15 = 10.08, which rounds to 10 and gives
            // "GMT+10"; longitude −73.99 gives −4.93, which rounds to −5 and gives "GMT-5". The
            // sign is written out for non-negative values only, because negative numbers already
            // carry it.
            val tzId = "GMT" + if (offH >= 0) "+$offH" else "$offH"
            applyChange { it.copy(
                useGPS = false,
                customName = name,
                customLat = addr.latitude,
                customLon = addr.longitude,
                customTz = tzId,
            ) }
        }
    }
}

/**
 * Builds (label, formatted time) rows for today from the draft. A server method with no server
 * schedule yields an empty list. Otherwise the result of PrayerCalc.effective supplies the
 * prayers, their time zone and an optional sunrise, and an empty list comes back if it has no
 * prayers for today.
 */
fun previewRows(ctx: Context, server: Schedule?, draft: PrayerConfig): List<Pair<String, String>> {
    // Server methods need the server schedule; calculated ones can start from an empty one.
    val base = if (draft.method.usesServer) {
        server ?: return emptyList()
    } else {
        server ?: Schedule(emptyList(), null)
    }
    val eff = PrayerCalc.effective(ctx, base, draft)
    if (eff.today.isEmpty()) return emptyList()
    // Locale.US keeps the 12-hour "h:mm a" output the same on any device. Setting the formatter's
    // zone to eff.tzId shows the times in the chosen location's zone rather than the device's, so
    // 05:12 UTC with GMT+10 prints "3:12 PM".
    val fmt = SimpleDateFormat("h:mm a", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone(eff.tzId)
    val rows = mutableListOf<Pair<String, String>>()
    // With five prayers and a sunrise this gives six rows, with Sunrise second; when sunrise is
    // null there are five rows.
    eff.today.forEachIndexed { i, p ->
        rows.add(p.name to fmt.format(p.time))
        // Sunrise follows the first prayer.
        if (i == 0) eff.sunrise?.let { rows.add("Sunrise" to fmt.format(it)) }
    }
    return rows
}

@Composable
private fun TodayPreview(
    ctx: Context,
    schedule: Schedule?,
    usesServer: Boolean,
    draft: PrayerConfig,
) {
    // The rows are recomputed only when schedule or draft changes by equality; ctx is not a key,
    // so the result is not recomputed when only ctx changes.
    val rows = remember(schedule, draft) { previewRows(ctx, schedule, draft) }
    // The empty state differs by mode: server methods report that the preview is unavailable,
    // while calculated methods prompt the user to save.
    if (rows.isEmpty()) {
        Text(
            if (usesServer) stringResource(R.string.preview_unavailable)
            else stringResource(R.string.tap_save_to_set),
            color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp,
        )
    } else {
        rows.forEach {
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Labels take the remaining width, so every time string lines up at the right
                // edge.
                Text(it.first, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(it.second, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
    }
}
