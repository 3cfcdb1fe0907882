/*
 * Draws a horizontal jog wheel for scrubbing back from live: dragging left moves a tick strip and
 * sets how far behind live playback sits, shown as LIVE or a minus time. The wheel position is
 * kept in pixels as a committed part plus an in-flight drag part. It is clamped to 0..432000 px,
 * which at REWIND_RATE is 0..86400 seconds. When a drag ends, the clamped position is committed,
 * any overshoot springs back, and onRewind receives whole seconds behind. A GO LIVE pill resets
 * all state.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Pixels of wheel travel per second of rewind.
private const val REWIND_RATE = 5f

@Composable
fun JogWheel(
    onStartPlayback: () -> Unit = {},
    onRewind: (position: Int) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // committed is the settled position in px; drag is the unsettled offset from the current
    // gesture or spring, and can push their sum past either bound.
    var committed by remember { mutableStateOf(0f) }
    var drag by remember { mutableStateOf(0f) }
    var fast by remember { mutableStateOf(false) }
    // Counts finished drags since the last GO LIVE; the sixth one (scrolls > 5) turns fast on.
    var scrolls by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // In fast mode each pixel of finger travel moves the wheel 60 px, which is 12 seconds at
    // REWIND_RATE.
    val rate = if (fast) 60f else 1f
    val position = committed + drag
    val clamped = position.coerceIn(0f, 432000f)
    val behind = clamped / REWIND_RATE
    // Live means within half a second, i.e. clamped below 2.5 px; this also hides the GO LIVE
    // pill.
    val live = behind < 0.5f

    // Past a bound, the strip is offset by a damped amount, so it resists instead of following the
    // finger; the sign makes the ticks shift opposite ways at the two ends.
    val overscroll = when {
        position < 0f -> rubber(-position)
        position > 432000f -> -rubber(position - 432000f)
        else -> 0f
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = if (live) "LIVE" else "\u2212" + formatTime(behind),
                color = if (live) Color.White.copy(0.55f) else gold,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
            // Badge shown while fast mode is on.
            if (fast) {
                Text(
                    text = "1 MIN/STEP",
                    color = gold,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .background(gold.copy(0.16f), RoundedCornerShape(50))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))

        Box(
            modifier = Modifier
                .width(190.dp)
                .height(22.dp)
                .clipToBounds()
                .pointerInput(fast) {
                    // Keyed on fast so the detector restarts when fast mode flips; otherwise these
                    // lambdas would keep the old rate.
                    // The running snap-back, stopped by a new grab so that it can't overwrite the new drag.
                    var snapBack: Job? = null
                    // Animates drag to zero with an underdamped spring, so overshoot left by
                    // onDragEnd bounces back; with no overshoot it runs from 0 to 0.
                    fun springBack() {
                        snapBack = scope.launch {
                            animate(
                                initialValue = drag,
                                targetValue = 0f,
                                animationSpec = spring(dampingRatio = 0.55f, stiffness = 1500f),
                            ) { v, _ -> drag = v }
                        }
                    }
                    // Leftward drag raises drag, rewinding further, and calls onStartPlayback on
                    // every such move. On end, only the in-bounds part is committed and the excess
                    // stays in drag for the spring to undo: committed 100 with drag -150 gives
                    // finalPos 0 and drag -50. onRewind receives finalPos / 5 truncated, so 1234
                    // px gives 246 s. A cancel commits nothing and calls no callback.
                    detectHorizontalDragGestures(
                        onDragStart = { snapBack?.cancel() },
                        onDragEnd = {
                            val finalPos = (committed + drag).coerceIn(0f, 432000f)
                            drag = committed + drag - finalPos
                            committed = finalPos
                            springBack()
                            // After more than 5 scrolls, switch to fast mode (1 minute per step)
                            // until the wheel is reset with GO LIVE.
                            scrolls++
                            if (scrolls > 5) fast = true
                            onRewind((finalPos / REWIND_RATE).toInt())
                        },
                        // A cancelled drag springs back to the committed position, which is playing.
                        onDragCancel = { springBack() },
                        onHorizontalDrag = { _, dragAmount ->
                            drag += -dragAmount * rate
                            if (dragAmount < 0f) onStartPlayback()
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val spacing = 26f
                // Every fifth tick is major, so the pattern repeats every 130 px and only the
                // remainder is needed to scroll it.
                val shift = clamped % (spacing * 5) - overscroll
                // The first tick, index 0, is always major. For clamped 200, shift is 70, so ticks
                // sit at -70, -44, -18 and so on; overscroll can move the first tick right of the
                // edge.
                var x = -shift
                var i = 0
                // Drawing runs one spacing past the width so a tick entering from the right is
                // already drawn.
                while (x < size.width + spacing) {
                    val major = i % 5 == 0
                    val h = if (major) 15f else 9f
                    drawLine(
                        color = Color.White.copy(if (major) 0.45f else 0.2f),
                        start = Offset(x, size.height / 2 - h / 2),
                        end = Offset(x, size.height / 2 + h / 2),
                        strokeWidth = 2f,
                    )
                    x += spacing
                    i++
                }
                // The centre line stays fixed as the read point; only the ticks move.
                drawLine(
                    color = gold,
                    start = Offset(size.width / 2, 1f),
                    end = Offset(size.width / 2, size.height - 1f),
                    strokeWidth = 3f,
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        AnimatedVisibility(visible = !live) {
            Row(
                modifier = Modifier
                    .background(gold, RoundedCornerShape(50))
                    .clickable {
                        // Clears every piece of wheel state, including fast mode and the drag
                        // count, then reports 0 seconds behind.
                        committed = 0f
                        drag = 0f
                        fast = false
                        scrolls = 0
                        onRewind(0)
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Filled.SkipNext, contentDescription = null, modifier = Modifier.size(12.dp), tint = deep)
                Text("GO LIVE", color = deep, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/**
 * Maps overshoot px to 60*px/(px+60), which rises toward 60 but never reaches it; 60 px gives 30
 * and 180 px gives 45.
 */
private fun rubber(px: Float): Float {
    val c = 60f
    return (1f - 1f / (px / c + 1f)) * c
}

/**
 * Truncates to whole seconds and drops the hour field under an hour: 3725 gives 1:02:05 and 125
 * gives 2:05.
 */
private fun formatTime(seconds: Float): String {
    val s = seconds.toInt()
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
