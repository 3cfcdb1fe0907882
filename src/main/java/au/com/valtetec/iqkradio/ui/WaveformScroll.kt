package au.com.valtetec.iqkradio.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.audio.AudioLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The waveform timeline scrub bar. Drag it to scrub back through the stream; tap the time label
 * to snap back to live. A scrub hint is shown during the first sessions only.
 */
@Composable
fun WaveformScroll(
    isPlaying: Boolean,
    onStartPlayback: () -> Unit = {},
    onRewind: (Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val win = 1800       // seconds of history shown behind the playhead (30 min)
    val maxPx = 432_000f // drag range in px (24 h at pxPerSec)
    val pxPerSec = 5f

    val scope = rememberCoroutineScope()
    val committedState = remember { mutableStateOf(0f) }
    val dragState = remember { mutableStateOf(0f) }
    var committed by committedState
    var drag by dragState
    // One-time scrub hint (first 3 sessions): a hand slides right→left along the bar.
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("qk", Context.MODE_PRIVATE)
    var sessions by remember { mutableStateOf(prefs.getInt("scrubHint_sessions", 0)) }
    var touching by remember { mutableStateOf(false) }
    var hintShown by remember { mutableStateOf(true) }
    var hintTick by remember { mutableStateOf(0) }
    val dismissTick = OnboardingSignal.dismissed.collectAsState().value
    // Each trigger re-keys this effect: show the hint for 7 s, then hide it. Triggers are the
    // welcome sheet being dismissed and each resume.
    LaunchedEffect(hintTick) {
        // Each hint window is 7 s. A new trigger cancels the pending delay and starts the 7 s
        // again.
        if (sessions < 3) { hintShown = true; delay(7000); hintShown = false }
    }
    LaunchedEffect(dismissTick) {
        // 0 means no dismissal yet. Any later value waits 600 ms before the hint shows.
        if (dismissTick > 0 && sessions < 3) {
            delay(600)
            hintTick++
        }
    }
    // Re-trigger the hint on every resume while sessions remain.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && sessions < 3) hintTick++
        }
        lifecycle.addObserver(obs)
        // Removing the observer stops a replaced lifecycle from still bumping hintTick.
        onDispose { lifecycle.removeObserver(obs) }
    }
    // Hint shows only while untouched and within its shown window
    val hintVisible = sessions < 3 && !touching && hintShown
    // Convert drag distance to an absolute position (seconds behind live), clamped to available history
    // and snapped to whole minutes
    val total = committed + drag
    // Whole minutes behind live, from the clamped offset at 5 px per second. Example: 1000 px is
    // 200 s, or 3.33 min, which rounds to 3 min, so 180 s.
    val behind = ((total.coerceIn(0f, maxPx) / pxPerSec / 60f).roundToInt() * 60).toFloat()
    // behind is always a multiple of 60, so this holds only at 0, which means any offset under 150
    // px.
    val isLive = behind < 30f

    // Past either end the bar rubber-bands rather than stopping: positive below 0 px and negative
    // beyond maxPx, never more than 60 px either way.
    val overscroll = when {
        total < 0f -> rubberBand(-total)
        total > maxPx -> -rubberBand(total - maxPx)
        else -> 0f
    }
    val liveLevels by WaveLevels.buckets.collectAsState()
    val micLevel by AudioLevel.level.collectAsState(0f)
    // Refresh live-edge levels, then tick the clock once a second.
    var nowClk by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        WaveLevels.refreshIfStale(scope)
        while (true) {
            delay(1000)
            nowClk = System.currentTimeMillis()
            WaveLevels.refreshIfStale(scope)
        }
    }

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        AnimatedVisibility(visible = !isLive) { GoLiveContent(onRewind, committedState, dragState) }
        // Scrub hint tip (first 3 sessions)
        AnimatedVisibility(visible = hintVisible) { ScrubHintTip() }
        // Control bar: live/time label and the scrub waveform
        Row(
            Modifier.fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(50))
                .border(1.dp, Gold.copy(alpha = 0.35f), RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // At live the label is inert; otherwise tapping it snaps back to live
            val labelMod = when {
                isLive -> Modifier
                else -> {
                    val snapToLive = remember(onRewind) {
                        {
                            // Clearing both puts the offset at 0, so isLive turns true on the next
                            // recomposition.
                            committed = 0f; drag = 0f
                            onRewind(0) // back to live
                        }
                    }
                    Modifier.clickable(onClick = snapToLive)
                }
            }
            Row(labelMod, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(7.dp).background(if (isLive) Gold else Color.White.copy(alpha = 0.5f), CircleShape))
                Text(
                    text = if (isLive) "LIVE" else clockOf(nowClk - (1000 * behind).toLong()),
                    color = if (isLive) Gold else Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    fontFamily = if (isLive) FontFamily.Default else FontFamily.Monospace
                )
            }
            // Drag left → further into the past; drag right → back toward live.
            // remembered so the pointerInput handler stays identity-stable
            val dragHandler: suspend PointerInputScope.() -> Unit = remember(prefs, scope, onRewind, onStartPlayback) { {
                // The running snap-back, stopped by a new grab so that it can't overwrite the new drag.
                var snapBack: Job? = null
                fun springBack() { snapBack = scope.launch { animate(drag, 0f) { value, _ -> drag = value } } }
                detectHorizontalDragGestures(
                    onDragStart = {
                        snapBack?.cancel()
                        // a session counts once per launch, on the first real grab
                        if (sessions < 3 && !ScrubHintLaunch.counted) { ScrubHintLaunch.counted = true; sessions += 1; prefs.edit().putInt("scrubHint_sessions", sessions).apply() }
                        touching = true
                    },
                    onDragEnd = {
                        val snap = ((committed + drag).coerceIn(0f, maxPx) / pxPerSec / 60f).roundToInt() * 60f
                        val snappedPx = pxPerSec * snap
                        drag = committed + drag - snappedPx
                        committed = snappedPx
                        springBack()
                        onRewind(snap.toInt())
                        touching = false
                    },
                    // A cancelled drag springs back to the committed position, which is playing.
                    onDragCancel = { springBack(); touching = false },
                    onHorizontalDrag = { _, dx ->
                        drag += -dx * 60f
                        val maxOver = pxPerSec * 3600f
                        drag = drag.coerceIn(-maxOver, maxOver)
                        if (dx < 0f) onStartPlayback() // only leftward motion starts the in-app player
                    }
                )
            } }
            Box(
                Modifier.weight(1f).height(52.dp).clipToBounds().pointerInput(Unit, dragHandler),
                contentAlignment = Alignment.TopStart
            ) {
                // remembered draw lambda, rebuilt only when its inputs change
                val drawWave: DrawScope.() -> Unit = remember(behind, liveLevels, overscroll, isLive, isPlaying, micLevel) { {
                    val w = size.width; val h = size.height
                    // Epoch seconds at the playhead: the clock minus the scrub offset.
                    val placedAt = nowClk / 1000.0 - behind
                    val axisX = w * 0.25f // playhead at 25% of the width
                    val midY = h / 2f
                    for (b in liveLevels) {
                        val axisSec = b.first / 1000.0 - placedAt
                        // Keep buckets from 30 min before the playhead to 10 min after it. win / 3
                        // is 600 s.
                        if (axisSec < -win || axisSec > win / 3) continue
                        // 2400 s span the full width, with the past to the right of the playhead.
                        // Example: a bucket 900 s back lands at 0.25w + 0.375w = 0.625w. The left
                        // edge is 10 min after the playhead.
                        val x = axisX - (axisSec / (win / 0.75)).toFloat() * w + overscroll
                        // The mic level can only raise the bar, never lower it.
                        val level = if (isLive && isPlaying && axisSec > -60) // breathe present-minute bars with the mic
                            maxOf(b.second, micLevel) else b.second
                        // The floor is 12% of the height, or 3 px at least; level 0.5 gives 0.56
                        // h.
                        val bh = maxOf(3f, (0.12f + level * 0.88f) * h)
                        drawLine(Color.White.copy(alpha = 0.28f), Offset(x, midY - bh / 2f), Offset(x, midY + bh / 2f), strokeWidth = 2.5f, cap = StrokeCap.Round)
                    }
                    drawLine(Gold.copy(alpha = 0.45f), Offset(0f, midY), Offset(w, midY), strokeWidth = 1f)
                    // gold time axis: ticks every 5 minutes, major ticks on the half hour
                    val stepSec = 300
                    // First tick is the first multiple of 300 epoch seconds at or after the
                    // window's left bound.
                    var t = ceil((placedAt - win) / stepSec) * stepSec
                    while (t <= placedAt + win / 3) {
                        val x = axisX - ((t - placedAt) / (win / 0.75)).toFloat() * w + overscroll
                        // t is in epoch seconds, so this marks every 30th minute counted from the
                        // epoch.
                        val major = (t / 60).toLong() % 30 == 0L
                        val lyPx = if (major) h else h * 0.70f
                        drawLine(Gold.copy(alpha = if (major) 0.95f else 0.60f), Offset(x, midY - lyPx / 2f), Offset(x, midY + lyPx / 2f), strokeWidth = if (major) 1.5f else 1f)
                        t += stepSec
                    }
                    // fixed playhead over the scrolling waveform
                    drawLine(GoldMetal, Offset(axisX, -5f), Offset(axisX, h + 5f), strokeWidth = 3.5f, cap = StrokeCap.Round)
                    drawCircle(GoldMetal, radius = 4f, center = Offset(axisX, -3f))
                } }
                Canvas(Modifier.fillMaxSize(), onDraw = drawWave)
                // one-time scrub hint: slides and fades while untouched
                if (hintVisible) {
                    ScrubHintHand()
                }
            }
        }
    }
}

/** One-time scrub hint tip above the bar: tells the user to swipe the waveform to rewind. */
@Composable
private fun ScrubHintTip() {
    Text(stringResource(R.string.swipe_to_rewind), Modifier.padding(bottom = 8.dp),
        color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
}

/** One-time scrub hint: a hand slides right→left across the waveform with a faint trail, fading in and out. */
@Composable
private fun ScrubHintHand() {
    val tr = rememberInfiniteTransition(label = "scrubHint")
    val p by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(1900), RepeatMode.Restart), label = "phase")
    // Fades in over the first 18% of each cycle and out over the last 22%. Example: at p = 0.09,
    // alpha is 0.5.
    val alpha = minOf(1f, p / 0.18f, (1f - p) / 0.22f).coerceAtLeast(0f)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = constraints.maxWidth.toFloat()
        // The hand moves from 72% to 22% of the width during each 1.9 s cycle.
        val slide = (0.72f - p * 0.5f) * widthPx
        // offset lambdas keyed on the slide position
        val trailOff: Density.() -> IntOffset = remember(slide) { { IntOffset((slide + 38f).toInt(), 0) } }
        Box(Modifier.align(Alignment.CenterStart).offset(trailOff)
            .width(26.dp).height(4.dp).background(Color.White.copy(alpha = alpha * 0.16f), CircleShape))
        val hand = painterResource(id = R.drawable.scrub_hand)
        val handOff: Density.() -> IntOffset = remember(slide) { { IntOffset(slide.toInt(), 0) } }
        Image(hand, null, Modifier.align(Alignment.CenterStart)
            .offset(handOff)
            .height(40.dp), alpha = alpha.coerceAtLeast(0f))
    }
}

// Private helpers
private fun clockOf(epochMs: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMs))

/** Rubber-band overscroll: grows with x and approaches c. */
private fun rubberBand(x: Float): Float { val c = 60f; return (1f - 1f / (x / c + 1f)) * c }
