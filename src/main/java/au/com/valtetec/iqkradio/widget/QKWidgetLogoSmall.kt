/*
 * Draws the compact logo row with the same icon and label as the large one, scaled down; as a
 * RowScope extension it must be called inside a Row.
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
fun RowScope.QKWidgetLogoSmall() {
    // 15dp icon with 4dp corners, against 17dp and 5dp in the large logo.
    Image(
        provider = ImageProvider(R.drawable.icon_white),
        contentDescription = "QK Radio",
        modifier = GlanceModifier.size(15.dp).cornerRadius(4.dp),
    )
    // A 5dp gap, one less than the large logo's 6dp.
    Spacer(GlanceModifier.width(5.dp))
    Text(
        text = "QK RADIO",
        style = TextStyle(
            color = ColorProvider(white),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}
