package au.com.valtetec.iqkradio.ui

/** Derived permission state. */
private enum class PermState { ASK, GRANTED, DENIED }
