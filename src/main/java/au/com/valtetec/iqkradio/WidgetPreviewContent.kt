/*
 * Supplies the composable MainActivity sets as content when launched with a WIDGET_PREVIEW action.
 */
package au.com.valtetec.iqkradio

import androidx.compose.runtime.Composable
import au.com.valtetec.iqkradio.ui.WidgetPreviewScreen

internal object WidgetPreviewContent {

    val content: @Composable () -> Unit = {
        WidgetPreviewScreen()
    }
}
