/*
 * Renders a read-only preview of prayer times for a settings card, followed by a footer naming
 * where the times come from. The class holds the context, an optional server schedule, a server
 * flag and the draft config state. SettingsCard asks previewRows for rows on each composition, so
 * editing the draft recomposes the preview.
 */
package au.com.valtetec.iqkradio.prayer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.ui.gold
import au.com.valtetec.iqkradio.ui.prayerName

private class SettingsCardContent(
    private val ctx: Context,
    private val server: Schedule?,
    private val isServer: Boolean,
    private val draft: MutableState<PrayerConfig>,
) {
    @Composable
    fun ColumnScope.SettingsCard() {
        // Reading draft.value here subscribes this composable to the state, so any change to the
        // draft rebuilds the rows.
        val rows = previewRows(ctx, server, draft.value)
        // An empty list shows the loading message in place of any rows.
        if (rows.isEmpty()) {
            Text(stringResource(R.string.loading_times), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        } else {
            rows.forEach { (n, t) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The name takes all leftover width through weight(1f), which pushes the time
                    // to the right edge; the Sunrise check uses the raw name n, before prayerName
                    // maps it.
                    Text(
                        prayerName(n), modifier = Modifier.weight(1f),
                        color = if (n == "Sunrise") Color.White.copy(alpha = 0.6f) else Color.White,
                        fontSize = 15.sp,
                        fontWeight = if (n == "Sunrise") FontWeight.Normal else FontWeight.SemiBold,
                    )
                    Text(
                        t,
                        color = if (n == "Sunrise") gold.copy(alpha = 0.7f) else gold,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Without the server flag, the label uses "your location" when GPS is on, otherwise
        // customName, falling back to a fixed text when the name is blank; for example, a
        // customName of "  " gives "custom location".
        Text(
            if (isServer) "Source: Example Station official feed · Sydney"
            else "Computed on-device · ${if (draft.value.useGPS) "your location" else draft.value.customName.ifBlank { "custom location" }}",
            color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
        )
    }
}
