/*
 * A distinct class, so wide instances are looked up apart from square ones.
 */
package au.com.valtetec.iqkradio.widget

class QKWidgetWide : QKWidgetBase()
