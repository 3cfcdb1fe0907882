/*
 * Draws the larger logo row: a white icon, a small gap and a bold white label; as a RowScope
 * extension it must be called inside a Row, which lays them left to right.
 */
package au.com.valtetec.iqkradio.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import au.com.valtetec.iqkradio.R

@Composable
fun RowScope.QKWidgetLogoLarge() {
    // 17dp icon with 5dp corners, where the small logo uses 15dp and 4dp.
    Image(
        provider = ImageProvider(R.drawable.icon_white),
        contentDescription = "QK Radio",
        modifier = GlanceModifier.size(17.dp).cornerRadius(5.dp),
    )
    Spacer(GlanceModifier.width(6.dp))
    // The label is 12sp, one step above the small logo.
    Text(
        text = "QK RADIO",
        style = TextStyle(
            color = ColorProvider(white),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}
