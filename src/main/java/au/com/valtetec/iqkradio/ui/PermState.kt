package au.com.valtetec.iqkradio.ui

/** Derived permission state. */
enum class PermState { ASK, GRANTED, DENIED }
