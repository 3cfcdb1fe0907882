/*
 * Builds the main player screen in Compose around a Media3 MediaController. RadioScreen copies the
 * controller's playing and buffering state into local Compose state through a listener. It also
 * keeps a local starting flag, so the button shows connecting from the tap until the player
 * reports playing, idle or ready. That state, plus a rewind delay reported by the waveform, picks
 * the status line in PlayPrompt and the look of GemButton. Rewinds go to RadioService as an intent
 * action with a seconds extra, and the delay is shown as the wall-clock time now being heard.
 */
package au.com.valtetec.iqkradio.ui

import android.content.Intent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.audio.AudioLevel
import au.com.valtetec.iqkradio.audio.RadioService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun RadioScreen(controller: MediaController?) {
    val context = LocalContext.current
    // Mirrors controller.isPlaying; only the initial read and the listener below write it.
    var playing by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    // Set as soon as play is requested and cleared by the listener, so the spinner shows at once
    // instead of waiting for the first buffering callback.
    var starting by remember { mutableStateOf(false) }

    // Keyed on controller, so a new controller gets its own listener and the old one is removed in
    // onDispose; with a null controller nothing is attached.
    DisposableEffect(controller) {
        if (controller == null) return@DisposableEffect onDispose {}
        playing = controller.isPlaying
        // An idle player is prepared as soon as the controller arrives; play and toggle below also
        // call prepare before each play.
        if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                if (isPlaying) starting = false
            }
            override fun onPlaybackStateChanged(state: Int) {
                // True only while buffering; every other state clears it.
                connecting = state == Player.STATE_BUFFERING
                // Reaching IDLE or READY ends the start attempt even if playback has not begun, so
                // the spinner does not stay on after the player settles.
                if (state == Player.STATE_IDLE || state == Player.STATE_READY) starting = false
            }
        }
        controller.addListener(listener)
        onDispose { controller.removeListener(listener) }
    }

    // Only ever starts playback and never pauses, for the waveform; the trailing Unit makes the
    // lambda's type () -> Unit whatever the let returns.
    val play = {
        controller?.let {
            if (!it.isPlaying) {
                starting = true
                it.prepare()
                it.play()
            }
        }
        Unit
    }
    // Pauses a playing controller, otherwise marks starting, prepares and plays; with a null
    // controller it does nothing.
    val toggle = {
        controller?.let {
            if (it.isPlaying) {
                it.pause()
            } else {
                starting = true
                it.prepare()
                it.play()
            }
        }
        Unit
    }
    // Covers the whole span from the tap through any buffering, so the UI treats both as
    // connecting.
    val isConnecting = connecting || starting

    // Seconds behind live as last reported by the waveform's onRewind; 0 means live.
    var delaySeconds by remember { mutableStateOf(0) }
    var flip by remember { mutableStateOf(false) }
    // Keyed on Unit, so the loop starts once and flips the hint every 2.6 s while the screen is
    // composed.
    LaunchedEffect(Unit) {
        while (true) { delay(2600); flip = !flip }
    }

    // Status text for the current playback state; alternates with `flip`.
    val hintText =
        if (delaySeconds >= 1 && (playing || isConnecting)) {
            "${stringResource(R.string.on_delay)} · ${delayClock(delaySeconds)}"
        } else if (isConnecting) {
            // Order matters: a delay of at least one second wins while audio is playing or
            // starting, e.g. delaySeconds 90 shows the on-delay text with the time 90 s ago;
            // otherwise connecting wins over playing.
            stringResource(R.string.connecting)
        } else if (playing) {
            stringResource(if (flip) R.string.status_press_stop else R.string.status_live_on_air)
        } else {
            stringResource(if (flip) R.string.status_press_play else R.string.status_listen_live)
        }

    // Edge-to-edge: keep content below the status bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 104.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bordered card. The 3D title, then the play prompt + gem button, then the
        // waveform.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The three Spacers with weight 1f split the leftover height equally, spreading the
            // intro, tagline, controls and waveform down the card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .glassPanel(30.dp)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IntroPanel()

                Spacer(modifier = Modifier.weight(1f))

                IntroDescription()

                Spacer(modifier = Modifier.weight(1f))

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    PlayPrompt(text = hintText)
                    Spacer(modifier = Modifier.height(6.dp))
                    // The gem button toggles, so it can both stop and start playback.
                    GemButton(playing = playing, connecting = isConnecting, onClick = toggle)
                }

                Spacer(modifier = Modifier.weight(1f))

                // The waveform can only start playback through play; rewinds come back as whole
                // seconds.
                WaveformScroll(
                    isPlaying = playing,
                    onStartPlayback = play,
                    onRewind = { seconds ->
                        delaySeconds = seconds
                        if (seconds >= 1 || playing) {
                            // The service is told only when there is a delay, or when returning to
                            // live (0) while playing; e.g. 30 sends REWIND with rewind_seconds 30,
                            // while 0 when stopped only updates the text.
                            context.startService(
                                Intent(context, RadioService::class.java)
                                    .setAction("au.com.valtetec.REWIND")
                                    .putExtra("rewind_seconds", seconds),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Drawn after the Column in the same Box, so the border sits on top of the panel and
            // matches its size.
            GoldTrailingBorder(30.dp, Modifier.matchParentSize())
        }
    }
}

// Wall-clock time at which the listener is on air, shown while delayed.
private fun delayClock(secondsBack: Int): String {
    // Subtracts the delay from the current time; e.g. at 3:15:40 PM with 120 seconds back it
    // formats 3:13 PM. Only minutes are shown, so a delay under a minute can still read as the
    // current minute.
    val instant = Calendar.getInstance()
    instant.add(Calendar.SECOND, -secondsBack)
    return SimpleDateFormat("h:mm a", Locale.getDefault()).format(instant.time)
}

// Fading prompt above the gem button: the status line, alternating with the press play or stop hint.
@Composable
private fun PlayPrompt(text: String) {
    // Alpha runs from 0.25 to 1 in 1.9 s and back, so one full fade takes 3.8 s; the text itself
    // swaps instantly when the hint changes.
    val transition = rememberInfiniteTransition(label = "playPrompt")
    // Loops the gold between faint and fully opaque.
    val alpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a",
    )
    Text(
        text = text,
        color = gold.copy(alpha = alpha),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}

// The intro title block: Arabic title, Arabic place name, English subtitle and the logo.
@Composable
private fun IntroPanel() {
    // The title lines get maxFontSize 100, 40 and 22 sp; the place name is limited to 45% of the
    // width.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Gem3DText(
            "إذاعة القرآن الكريم",
            maxFontSize = 100.sp,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(2.dp))
        Gem3DText(
            "سيدني، أستراليا",
            maxFontSize = 40.sp,
            modifier = Modifier.fillMaxWidth(0.45f),
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Slight letter tracking on the English subtitle.
        Gem3DText(
            "Example Station - Sydney",
            maxFontSize = 22.sp,
            modifier = Modifier.fillMaxWidth(),
            tracking = 1.sp,
        )
        Spacer(modifier = Modifier.height(32.dp))
        Image(
            painter = painterResource(R.drawable.logo_plain),
            contentDescription = "Example Station",
            modifier = Modifier.height(132.dp),
        )
    }
}

// Centered grey tagline beneath the logo.
@Composable
private fun IntroDescription() {
    // The 72% width makes the tagline wrap into a narrow centered block.
    Text(
        text = stringResource(R.string.tagline),
        modifier = Modifier.fillMaxWidth(0.72f),
        color = Color(0xFFA3A3A3),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

/**
 * Round play or stop button with three loops: spin turns once per second while connecting, pulse
 * drives the glow when no audio level arrives, and ring turns the highlight once every 3.5 s.
 */
@Composable
private fun GemButton(playing: Boolean, connecting: Boolean, onClick: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "gem")
    val spin by transition.animateFloat(
        0f, 360f, infiniteRepeatable(tween(1_000, easing = LinearEasing)), label = "spin",
    )
    val pulse by transition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    val ring by transition.animateFloat(
        0f, 360f, infiniteRepeatable(tween(3_500, easing = LinearEasing)), label = "ring",
    )
    // Read as Compose state, so each new level recomposes the glow and the button scale.
    val audioLevel by AudioLevel.level.collectAsState()

    Box(modifier = Modifier.size(140.dp), contentAlignment = Alignment.Center) {
        if (playing) {
            // Falls back to the pulse animation when no audio level is reported.
            val idleLevel = (pulse - 0.5f) * 2f
            // Levels at or below 0.02 count as silence and fall back to the pulse, so the glow
            // keeps moving.
            val level = (if (audioLevel > 0.02f) audioLevel else idleLevel).coerceIn(0f, 1f)
            // Level 0..1 gives scale 0.84..1.02 and glow alpha 0.28..0.78; e.g. level 0.5 gives
            // 0.93 and 0.53.
            val radiance = 0.84f + level * 0.18f
            val glowAlpha = (0.28f + level * 0.5f).coerceIn(0f, 0.78f)
            // requiredSize lets the 224 dp glow spill past the 140 dp Box.
            Box(
                modifier = Modifier
                    .requiredSize(224.dp)
                    .scale(radiance)
                    .background(
                        brush = Brush.radialGradient(
                            0.30f to Color.Transparent,
                            0.52f to gold.copy(alpha = glowAlpha),
                            0.74f to gold.copy(alpha = glowAlpha * 0.45f),
                            1.00f to Color.Transparent,
                        ),
                        shape = CircleShape,
                    )
                    .blur(14.dp),
            )
        }

        // While playing with a real level, the button grows by up to 6%, e.g. level 0.5 scales it
        // to 1.03.
        Image(
            painter = painterResource(if (playing) R.drawable.stop_button else R.drawable.play_button),
            contentDescription = if (playing) "Stop" else "Play",
            modifier = Modifier
                .size(140.dp)
                // Only spin while connecting, so on-air the Stop button stays steady.
                .then(if (connecting && !playing) Modifier.rotate(spin) else Modifier)
                .scale(if (playing && audioLevel > 0.02f) 1f + audioLevel.coerceIn(0f, 1f) * 0.06f else 1f)
                .clip(CircleShape)
                .clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick),
        )

        Canvas(modifier = Modifier.size(140.dp)) {
            // Gold metal ring drawn just inside the button's bounds.
            val strokeWidth = 7.dp.toPx()
            // Subtracting the stroke keeps it inside the canvas; e.g. a 140 px canvas with a 7 px
            // stroke gives radius 66.5 and a 133 px arc box offset by 3.5.
            val radius = (size.minDimension - strokeWidth) / 2f
            drawArc(
                brush = goldMetal,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = strokeWidth),
            )
            // A bright sweep spins around the ring so the border is always moving.
            withTransform({ rotate(ring, pivot = center) }) {
                // The six colours are evenly spaced, so the sweep is clear until 40%, gold at 60%,
                // white at 80% and clear again at 100%; rotating it by ring moves that highlight
                // around the ring.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(
                            Color.Transparent,
                            Color.Transparent,
                            Color.Transparent,
                            gold.copy(alpha = 0.5f),
                            Color.White,
                            Color.Transparent,
                        ),
                    ),
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
        }
    }
}
