package au.com.valtetec.iqkradio.prayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable holder for the name of a pending prayer check, or null when none. */
object PrayerCheckPrompt {
    /**
     * Backed by Compose state, so readers recompose whenever it changes.
     */
    var pending: String? by mutableStateOf(null)
}
