package au.com.valtetec.iqkradio.prayer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.ui.Gem3DText
import au.com.valtetec.iqkradio.ui.GoldDomeButton
import au.com.valtetec.iqkradio.ui.accent
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold
import au.com.valtetec.iqkradio.ui.mid
import au.com.valtetec.iqkradio.ui.prayerName
import au.com.valtetec.iqkradio.widget.WidgetState
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Prayer tab: next prayer with its countdown, today's times with athan and tracker marks,
 *  and the entries to Settings, the yearly table and the Qibla compass. */
@Composable
fun PrayerScreen() {
    val ctx = LocalContext.current
    // Read again whenever the Settings overlay closes.
    var cfg by remember { mutableStateOf(PrayerPrefs.load(ctx)) }
    // The server's two-day schedule; null until fetched, and after a failed fetch.
    var server by remember { mutableStateOf<Schedule?>(null) }
    var now by remember { mutableStateOf(Date()) }
    var showSettings by remember { mutableStateOf(false) }
    var showYearly by remember { mutableStateOf(false) }
    var showQibla by remember { mutableStateOf(false) }
    val qibla = rememberQiblaState()

    fun athanSet() = PrayerTracker.PRAYERS.filter { AthanScheduler.isEnabled(ctx, it) }.toSet()
    var athan by remember { mutableStateOf(athanSet()) }
    var tracking by remember { mutableStateOf(PrayerTracker.isEnabled(ctx)) }
    fun prayedSet() = PrayerTracker.PRAYERS.filter { PrayerTracker.isPrayed(ctx, it) }.toSet()
    var prayed by remember { mutableStateOf(prayedSet()) }
    // Marks are also made outside the tab (the check-in notification): read again on each resume.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) prayed = prayedSet() }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Tracker offer: shown in the first 3 launches while tracking is off; a launch counts once.
    val qk = remember { ctx.getSharedPreferences("qk", Context.MODE_PRIVATE) }
    val promoSessions = remember { qk.getInt("trackPromo_sessions", 0) }
    var promoDismissed by remember { mutableStateOf(false) }
    val showPromo = !tracking && !promoDismissed && promoSessions < 3

    // Retried on each config change while no server schedule is held; a failure keeps it null.
    LaunchedEffect(cfg) {
        if (server == null) {
            server = withContext(Dispatchers.IO) { runCatching { PrayerRepo.load() }.getOrNull() }
        }
    }
    LaunchedEffect(Unit) {
        while (true) { now = Date(); delay(1000) }
    }

    // A computed method needs no server data, so an empty schedule stands in for it. Built again
    // when Settings opens and closes: its preview publishes the draft's display zone.
    val schedule = remember(server, cfg, showSettings) {
        val base = server ?: if (cfg.method.usesServer) null else Schedule(emptyList(), null)
        base?.let { PrayerCalc.effective(ctx, it, cfg) }?.takeIf { it.today.isNotEmpty() }
    }

    // Hand the day's schedule to the widget cache, the countdown, the tracker and the athan alarms.
    LaunchedEffect(schedule) {
        val s = schedule ?: return@LaunchedEffect
        WidgetState.cacheSchedule(ctx, PrayerCalc.cacheJson(s))
        CountdownAlarm.reschedule(ctx, s)
        PrayerTracker.reschedule(ctx, s)
        // Enabled athans are re-armed at this schedule's times.
        s.today.filter { AthanScheduler.isEnabled(ctx, it.name) }.forEach { AthanScheduler.toggle(ctx, it, true) }
    }
    LaunchedEffect(showPromo) {
        if (showPromo && !TrackPromoLaunch.counted) {
            TrackPromoLaunch.counted = true
            qk.edit().putInt("trackPromo_sessions", promoSessions + 1).apply()
        }
    }

    fun setTracking(on: Boolean) {
        PrayerTracker.setEnabled(ctx, on)
        tracking = on
        schedule?.let { PrayerTracker.reschedule(ctx, it) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(top = 20.dp, bottom = 110.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header: Settings · title · Yearly
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                GoldDomeButton(Icons.Filled.Settings, stringResource(R.string.prayer_times), { showSettings = true })
                Gem3DText(stringResource(R.string.tab_prayer), 30.sp, modifier = Modifier.weight(1f))
                GoldDomeButton(Icons.Filled.CalendarMonth, stringResource(R.string.yearly_prayer_times), { showYearly = true })
            }
            Spacer(Modifier.height(16.dp))

            // Next prayer and the Qibla dial.
            Row(
                Modifier.fillMaxWidth()
                    .background(mid, RoundedCornerShape(18.dp))
                    .border(1.dp, gold.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { NextPrayer(schedule, now) }
                Spacer(Modifier.width(8.dp))
                QiblaDial(qibla, Modifier.clickableNoRipple { showQibla = true })
            }
            Spacer(Modifier.height(14.dp))

            Card(stringResource(R.string.todays_times), trailing = {
                Text(
                    stringResource(R.string.track_chip),
                    color = if (tracking) deep else gold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(if (tracking) gold else Color.Transparent, RoundedCornerShape(50))
                        .border(1.dp, gold, RoundedCornerShape(50))
                        .clickableNoRipple { setTracking(!tracking) }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }) {
                if (showPromo) {
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.mark_done_note), color = Color.White.copy(alpha = 0.75f),
                            fontSize = 12.sp, modifier = Modifier.weight(1f))
                        Text(stringResource(R.string.maybe_later), color = gold, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickableNoRipple { promoDismissed = true }.padding(start = 10.dp))
                    }
                }
                if (schedule == null) {
                    Text(stringResource(R.string.loading_times), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                } else {
                    val next = schedule.next(now)
                    schedule.today.forEachIndexed { i, p ->
                        val isNext = next != null && next.time == p.time
                        val done = p.name in prayed
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (tracking) {
                                Icon(
                                    if (done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                    contentDescription = p.name,
                                    tint = if (done) gold else Color.White.copy(alpha = 0.35f),
                                    modifier = Modifier.size(24.dp).clickableNoRipple {
                                        PrayerTracker.setPrayed(ctx, p.name, !done)
                                        prayed = if (done) prayed - p.name else prayed + p.name
                                        PrayerTracker.reschedule(ctx, schedule)
                                    },
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            val color = when {
                                isNext -> gold
                                p.passed -> Color.White.copy(alpha = 0.5f)
                                else -> Color.White
                            }
                            Text(prayerName(p.name), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f))
                            Text(PrayerRepo.clock(p.time), color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(10.dp))
                            Switch(
                                checked = p.name in athan,
                                onCheckedChange = { on ->
                                    AthanScheduler.toggle(ctx, p, on)
                                    athan = if (on) athan + p.name else athan - p.name
                                },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = accent),
                            )
                        }
                        // Sunrise follows the first prayer; it has no athan.
                        if (i == 0) schedule.sunrise?.let {
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Text(prayerName("Sunrise"), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp,
                                    modifier = Modifier.weight(1f).padding(start = if (tracking) 34.dp else 0.dp))
                                Text(PrayerRepo.clock(it), color = gold.copy(alpha = 0.7f), fontSize = 14.sp)
                                Spacer(Modifier.width(62.dp)) // under the athan switches
                            }
                        }
                    }
                }
            }
        }

        // Full-screen pages above the tab and the dock, each with its own close; back closes them too.
        val closeSettings = {
            showSettings = false
            cfg = PrayerPrefs.load(ctx)
            athan = athanSet()
        }
        if (showSettings) FullScreen(closeSettings) { SettingsScreen(server, onClose = closeSettings) }
        if (showYearly) FullScreen({ showYearly = false }) { YearlyScreen(cfg, onClose = { showYearly = false }) }
        if (showQibla) FullScreen({ showQibla = false }) { QiblaCompassPage(qibla, onClose = { showQibla = false }) }
    }
}

/** A page in a full-screen dialog, as the Qibla page opens its AR view. */
@Composable
private fun FullScreen(onClose: () -> Unit, content: @Composable () -> Unit) =
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false), content = content)

/** The current event (for a short while after it starts) or the countdown to the next prayer. */
@Composable
private fun NextPrayer(schedule: Schedule?, now: Date) {
    if (schedule == null) {
        Text(stringResource(R.string.loading), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        return
    }
    val ev = schedule.liveEvent(now)
    val next = schedule.next(now)
    if (ev != null && ev.isCurrent) {
        Text(stringResource(R.string.now), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Black)
        Gem3DText(prayerName(ev.name), 34.sp)
        Text(PrayerRepo.clock(ev.time), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (ev.upNextName != null && ev.upNextTime != null) {
            Text(
                "${stringResource(R.string.next_label)} · ${prayerName(ev.upNextName)} · ${PrayerRepo.clock(ev.upNextTime)}",
                color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
            )
        }
    } else if (next != null) {
        Text(stringResource(R.string.next_prayer_in), color = gold, fontSize = 12.sp, fontWeight = FontWeight.Black)
        Gem3DText(countdown(next.time.time - now.time), 34.sp)
        Text(stringResource(R.string.until_adhan), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        Text(
            "${stringResource(R.string.next_adhan)} · ${prayerName(next.name)} · ${PrayerRepo.clock(next.time)}",
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** H:MM:SS, never negative. */
private fun countdown(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}

@Composable
private fun Card(title: String, trailing: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(mid, RoundedCornerShape(18.dp))
            .border(1.dp, gold.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title, color = gold.copy(alpha = 0.85f), modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Black, fontSize = 11.sp, letterSpacing = 1.sp,
            )
            trailing()
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}
