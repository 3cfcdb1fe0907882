package au.com.valtetec.iqkradio.ui

// Its own file: on the JVM these getters (getDeep, ...) would clash with Theme.kt's.
/** The lower-case names the screens use for the same colours. */
val deep = Deep
val mid = Mid
val gold = Gold
val goldHi = GoldHi
val accent = Accent
val goldMetal = GoldMetal
