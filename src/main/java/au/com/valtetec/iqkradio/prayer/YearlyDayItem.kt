/*
 * Renders one day of a yearly prayer-times table as a row of six cells, the date label followed by
 * five times. The highlighted date comes from shared mutable state, so changing it recomposes the
 * matching row.
 */
package au.com.valtetec.iqkradio.prayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.com.valtetec.iqkradio.ui.gold

// One row of the yearly table; today and the highlighted date get a gold background and label.
@Composable
private fun LazyItemScope.YearlyDayItem(
    index: Int,
    items: List<DayTimes>,
    isComputed: Boolean,
    todayFull: String,
    todayKey: String,
    highlightDate: MutableState<String>,
) {
    val d = items[index]
    // isComputed picks which form of today's date is compared, so that form must match the format
    // of the rows' dates.
    val isToday = d.date == if (isComputed) todayFull else todayKey
    // An empty highlight matches nothing, not even a row whose date is empty.
    val isInMonth = highlightDate.value.isNotEmpty() && d.date == highlightDate.value
    // When a row is both today and highlighted, today wins and gets alpha 0.22, not 0.30.
    val bg = when {
        isToday -> gold.copy(alpha = 0.22f)
        isInMonth -> gold.copy(alpha = 0.30f)
        else -> Color.Transparent
    }
    Row(
        Modifier.fillMaxWidth().background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the label cell takes the gold text colour.
        val c1 = if (isToday || isInMonth) gold else Color.White
        Td(d.label, 2.2f, c1)
        Td(d.fajr, 1.0f)
        Td(d.dhuhr, 1.0f)
        Td(d.asr, 1.0f)
        Td(d.maghrib, 1.0f)
        Td(d.isha, 1.0f)
    }
}
