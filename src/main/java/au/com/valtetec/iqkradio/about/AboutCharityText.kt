/*
 * Provides a charity description as two white Text paragraphs separated by an 8 dp gap, for use
 * inside a Column.
 */
package au.com.valtetec.iqkradio.about

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AboutCharityText {

    /**
     * Declared as a ColumnScope extension so it can only be invoked within a Column's content,
     * where the two texts and the spacer stack vertically; the first paragraph uses 85% opacity
     * and larger type, and the tagline uses 60% and smaller type, so the tagline reads as
     * secondary.
     */
    val paragraphs: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "QK Radio (Al Quran Al Kareem Radio) is a registered charity and a " +
                    "24/7 Islamic radio station broadcasting from Sydney. It shares spiritual " +
                    "programming — continuous Quran recitation, Islamic talks and community " +
                    "shows — for listeners of all ages, in both English and Arabic.",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.5.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Dedicated to spiritual enlightenment, religious discussion and community support.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
