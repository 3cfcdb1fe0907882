/*
 * Ties the base refresh handling to the wide widget.
 */
package au.com.valtetec.iqkradio.widget

import androidx.glance.appwidget.GlanceAppWidget

class QKWideReceiver : QKBaseReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QKWidgetWide()
}
