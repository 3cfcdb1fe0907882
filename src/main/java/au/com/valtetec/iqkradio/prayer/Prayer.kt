/*
 * A named prayer with its time; passed compares against the current clock.
 */
package au.com.valtetec.iqkradio.prayer

import java.util.Date

data class Prayer(val name: String, val time: Date) {
    val passed: Boolean get() = time.before(Date())
}
