package au.com.valtetec.iqkradio.ui

/** Process-wide flag for whether this launch has been counted for the scrub hint. */
object ScrubHintLaunch { var counted = false }
