/*
 * Ties the base refresh handling to the square widget.
 */
package au.com.valtetec.iqkradio.widget

import androidx.glance.appwidget.GlanceAppWidget

class QKSquareReceiver : QKBaseReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QKWidgetSquare()
}
