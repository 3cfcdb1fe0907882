package au.com.valtetec.iqkradio.prayer

import com.batoulapps.adhan.CalculationMethod

/**
 * The prayer-time calculation method. The "QK Radio" option uses the server
 * schedule ([usesServer]); the others map to the Adhan library's standard
 * methods.
 */
enum class CalcMethod(
    val id: String,
    val title: String,
    val subtitle: String,
    val usesServer: Boolean,
) {
    QK_RADIO("valteTec", "QK Radio (Official)", "Sydney · Muslim World League — current", true),
    MWL("mwl", "Muslim World League", "Fajr 18° · Isha 17°", false),
    UMM_AL_QURA("ummAlQura", "Umm al-Qura (Makkah)", "Fajr 18.5° · Isha 90 min after Maghrib", false),
    EGYPTIAN("egyptian", "Egyptian General Authority", "Fajr 19.5° · Isha 17.5°", false),
    KARACHI("karachi", "Karachi (Univ. of Islamic Sciences)", "Fajr 18° · Isha 18°", false),
    ISNA("isna", "ISNA (North America)", "Fajr 15° · Isha 15°", false),
    MOONSIGHTING("moonsighting", "Moonsighting Committee", "Fajr 18° · Isha 18° (seasonal)", false);

    /** adhan-java method parameters; QK Radio tracks the Muslim World League. */
    val adhan: CalculationMethod
        get() = when (this) {
            // QK_RADIO takes the server schedule, but where adhan parameters are needed it uses
            // the same ones as MWL.
            QK_RADIO, MWL -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            UMM_AL_QURA -> CalculationMethod.UMM_AL_QURA
            EGYPTIAN -> CalculationMethod.EGYPTIAN
            KARACHI -> CalculationMethod.KARACHI
            ISNA -> CalculationMethod.NORTH_AMERICA
            MOONSIGHTING -> CalculationMethod.MOON_SIGHTING_COMMITTEE
        }

    companion object {
        /**
         * A null or unrecognised id falls back to QK_RADIO. The lookup matches on id, so changing
         * an id string makes saved values resolve to QK_RADIO.
         */
        fun from(id: String?): CalcMethod = values().find { it.id == id } ?: QK_RADIO
    }
}
