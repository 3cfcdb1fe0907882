/*
 * Shows a gold pill-shaped "GO LIVE" button centred at the top of a column, with an 8dp gap below
 * it. Tapping it resets the scrub position to live. It first writes zero into both the committed
 * and drag states, then calls onRewind(0), so anything reading those shared states already sees
 * the reset when the callback runs. The AnimatedVisibilityScope receiver means it must be called
 * inside an AnimatedVisibility block, though the body uses nothing from that scope.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.GoLiveContent(
    onRewind: (Int) -> Unit,
    committed: MutableState<Float>,
    drag: MutableState<Float>
) {
// “Go live” — jump the scrub cursor back to live (drop the rewind offset).
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The background and clickable come before padding, so the gold fill and the tap area
            // both cover the padded region, and RoundedCornerShape(50) makes the ends fully round.
            Row(
                modifier = Modifier
                    .background(gold, RoundedCornerShape(50))
                    .clickable { committed.value=0f; drag.value=0f; onRewind(0) }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has a null content description, so accessibility services read only the
                // "GO LIVE" text beside it.
                Icon(Icons.Filled.SkipNext, null, Modifier.size(12.dp), tint = deep)
                Text("GO LIVE", color = deep, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(8.dp))
        }
}
