/*
 * Maps English prayer names and CalcMethod values to localised resource strings. Both functions
 * are composable because stringResource reads the current configuration. A prayer name with no
 * match comes back unchanged.
 */
package au.com.valtetec.iqkradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.prayer.CalcMethod

// English canonical keys -> string resources.
@Composable
fun prayerName(en: String): String = when (en) {
    "Fajr" -> stringResource(R.string.fajr)
    "Sunrise" -> stringResource(R.string.sunrise)
    "Dhuhr" -> stringResource(R.string.dhuhr)
    "Asr" -> stringResource(R.string.asr)
    "Maghrib" -> stringResource(R.string.maghrib)
    "Isha" -> stringResource(R.string.isha)
    else -> en
}

/**
 * This when has no else branch, so it covers every CalcMethod value. Adding a value to the enum
 * will not compile until it gets a title here.
 */
@Composable
fun methodTitle(m: CalcMethod): String = when (m) {
    CalcMethod.QK_RADIO -> stringResource(R.string.m_valtetec)
    CalcMethod.MWL -> stringResource(R.string.m_mwl)
    CalcMethod.UMM_AL_QURA -> stringResource(R.string.m_ummalqura)
    CalcMethod.EGYPTIAN -> stringResource(R.string.m_egyptian)
    CalcMethod.KARACHI -> stringResource(R.string.m_karachi)
    CalcMethod.ISNA -> stringResource(R.string.m_isna)
    CalcMethod.MOONSIGHTING -> stringResource(R.string.m_moonsighting)
}
