/*
 * Draws a static mock-up of two home-screen widget layouts on a black, centred column: a 170dp
 * square small card and a full-width, 170dp-tall medium card, each followed by a caption. Both
 * cards share one pattern bitmap, which is built once and remembered. In each card a Box first
 * draws that pattern in its bottom-end corner and then lays the text and buttons over it. Every
 * prayer name, time and passed flag is a fixed sample value, so nothing changes with the clock.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.widget.WidgetPattern

@Composable
fun WidgetPreviewScreen() {
    val ctx = LocalContext.current
    // remember has no keys, so WidgetPattern.cornerBitmap runs and its result is converted with
    // asImageBitmap only once while this screen stays composed. Both cards then reuse that same
    // ImageBitmap instead of rebuilding it on each recomposition.
    val pattern = remember { WidgetPattern.cornerBitmap(ctx).asImageBitmap() }

    // Fake prayer data for preview
    data class PreviewPrayer(val name: String, val time: String, val passed: Boolean)
    // There are five sample entries and the first two are marked passed, so the medium card shows
    // two check marks followed by three hollow circles.
    val prayers = listOf(
        PreviewPrayer("Fajr", "5:45 AM", true),
        PreviewPrayer("Dhuhr", "11:57 AM", true),
        PreviewPrayer("Asr", "2:37 PM", false),
        PreviewPrayer("Maghrib", "4:56 PM", false),
        PreviewPrayer("Isha", "6:18 PM", false)
    )

    // spacedBy puts a 24dp gap between every child, so each caption is also 24dp below its card.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("WIDGET PREVIEW", color = Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)

        // ===== SMALL WIDGET (2x2) =====
        Box(
            modifier = Modifier.size(170.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(mid),
            contentAlignment = Alignment.BottomEnd
        ) {
            // This Image is declared before the Column, so it is drawn underneath the text.
            // BottomEnd places the 120dp pattern in the lower-right corner, and the Box clip trims
            // it to the 22dp rounded corner.
            Image(
                bitmap = pattern,
                contentDescription = null,
                modifier = Modifier.size(120.dp)
            )

            // fillMaxSize makes the content cover the whole card, so the Box's BottomEnd alignment
            // affects only the pattern image.
            Column(
                modifier = Modifier.fillMaxSize().padding(14.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("QK RADIO", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The weighted Spacer takes up all the free width in the row, which pushes the
                    // icon to the right edge.
                    Spacer(Modifier.weight(1f))
                    Image(
                        painter = painterResource(R.drawable.icon_white),
                        contentDescription = "QK",
                        modifier = Modifier.size(20.dp).clip(RoundedCornerShape(5.dp))
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The highlighted name and time match the Maghrib entry in the prayers list (4:56
                // PM).
                Text("MAGHRIB", color = gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("4:56 PM", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                // This Spacer takes whatever height is left inside the 142dp content area (170dp
                // minus 14dp padding on top and bottom), so the 64dp play row sits at the bottom.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.play_button),
                        contentDescription = "Play",
                        modifier = Modifier.size(64.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Listen Live", color = gold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        Text("Small (2×2)", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)

        // ===== MEDIUM WIDGET (4x2) =====
        Box(
            modifier = Modifier.fillMaxWidth().height(170.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(mid),
            contentAlignment = Alignment.BottomEnd
        ) {
            // The medium card uses a larger 150dp copy of the same remembered pattern, placed the
            // same way in the bottom-end corner.
            Image(
                bitmap = pattern,
                contentDescription = null,
                modifier = Modifier.size(150.dp)
            )

            // The left Column has a fixed width of 176dp, and the right Box uses weight(1f), so
            // only the play area grows or shrinks with the card's width.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Left: branding + prayer times
                Column(modifier = Modifier.fillMaxHeight().width(176.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.icon_white),
                            contentDescription = "QK",
                            modifier = Modifier.size(18.dp).clip(RoundedCornerShape(5.dp))
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("QK RADIO", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // Each row has weight(1f), so the height left after the header row is split
                    // equally. That is about 150dp minus an 18dp-high header, which gives roughly
                    // 26dp per row across the five rows.
                    prayers.forEach { p ->
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A passed prayer gets a check mark in the accent colour; the others
                            // get a circle in 40%-alpha white.
                            Text(
                                if (p.passed) "✓ " else "○ ",
                                color = if (p.passed) accent else Color.White.copy(alpha = 0.4f),
                                fontSize = 11.sp
                            )
                            // The fixed 58dp name width and the monospace time font keep every
                            // time starting at the same x position and lined up digit for digit.
                            Text(p.name, color = Color.White, fontSize = 12.sp, modifier = Modifier.width(58.dp))
                            Text(p.time, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                        }
                    }
                }

                // Right: play button
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // This Column wraps its content and is centred by the Box, so the 104dp button
                    // and its label sit together in the middle of the space.
                    Column(horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top) {
                        Image(
                            painter = painterResource(R.drawable.play_button),
                            contentDescription = "Play",
                            modifier = Modifier.size(104.dp)
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("Listen Live", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        /**
         * This caption matches the small card's caption in style and is spaced from the card above
         * it by the same 24dp.
         */
        Text("Medium (4×2)", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
    }
}
