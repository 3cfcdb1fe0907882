/*
 * Holds one process-wide mutable flag, false at start and kept only in memory.
 */
package au.com.valtetec.iqkradio.prayer

internal object TrackPromoLaunch { var counted = false }
