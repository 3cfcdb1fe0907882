package au.com.valtetec.iqkradio.prayer

/** One day's prayer times as display strings. */
data class DayTimes(
    val date: String,
    val label: String,
    val fajr: String,
    val dhuhr: String,
    val asr: String,
    val maghrib: String,
    val isha: String,
)
