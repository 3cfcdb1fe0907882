/*
 * Builds the app's main screen as one full-size Box, where each later child draws over the earlier
 * ones. The selected tab's screen comes first, then the bottom dock, then overlays: a device-found
 * banner, the add-device screen, a prayer-check dialog and a permissions panel. The caller holds
 * the tab and overlay flags and passes them in with setters, so this function reads those values
 * and reports changes back through the setters. The banner and dialog are driven instead by the
 * shared DeviceWatcher and PrayerCheckPrompt objects, which are read directly.
 */
package au.com.valtetec.iqkradio.ui

import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.media3.session.MediaController
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.about.AboutScreen
import au.com.valtetec.iqkradio.prayer.PrayerCheckPrompt
import au.com.valtetec.iqkradio.prayer.PrayerScreen
import au.com.valtetec.iqkradio.provisioning.AddDeviceScreen
import au.com.valtetec.iqkradio.provisioning.DeviceFoundBanner
import au.com.valtetec.iqkradio.provisioning.DeviceWatcher

@Composable
internal fun ValteTecAppContent(
    controller: MediaController?,
    prefs: SharedPreferences,
    tab: Int, setTab: (Int) -> Unit,
    showAddDevice: Boolean, setShowAddDevice: (Boolean) -> Unit,
    showPanel: Boolean, setShowPanel: (Boolean) -> Unit,
    dontRemind: Boolean, setDontRemind: (Boolean) -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tabs 0 to 2 map to fixed screens, and any other value, negatives included, falls through
        // to AboutScreen.
        when (tab) {
            0 -> RadioScreen(controller)
            1 -> PrayerScreen()
            2 -> Placeholder(stringResource(R.string.tab_quran), Icons.Filled.MenuBook)
            else -> AboutScreen()
        }
        // The dock is placed after the tab content so it stays on top of it, and the chosen index
        // goes straight to setTab.
        Dock(
            selected = tab,
            onSelect = setTab,
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
        )
        // Banner shown while a device has been found.
        if (DeviceWatcher.found) {
            // Setup calls DeviceWatcher.consumed() and then opens the add-device overlay, while
            // dismissing only calls snooze().
            DeviceFoundBanner(
                onSetup = {
                    DeviceWatcher.consumed()
                    setShowAddDevice(true)
                },
                onDismiss = { DeviceWatcher.snooze() },
                modifier = Modifier.align(Alignment.TopCenter)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
        // This comes after the banner, so while it is open it draws over the banner, the dock and
        // the tab content.
        if (showAddDevice) {
            AddDeviceScreen(onClose = { setShowAddDevice(false) })
        }
        // The context is read here during composition because the Yes click handler runs outside
        // composition.
        val ctx = LocalContext.current
        // The dialog shows while pending is non-null, and every exit path clears it. The captured
        // prayer value still feeds the toast after pending is cleared.
        PrayerCheckPrompt.pending?.let { prayer ->
            AlertDialog(
                onDismissRequest = { PrayerCheckPrompt.pending = null },
                confirmButton = {
                    TextButton(onClick = {
                        PrayerCheckPrompt.pending = null
                        Toast.makeText(ctx, prayer, Toast.LENGTH_SHORT).show()
                    }) { Text("Yes") }
                },
                dismissButton = {
                    TextButton(onClick = { PrayerCheckPrompt.pending = null }) { Text("Not now") }
                },
                title = {
                    Text("Did you pray $prayer?")
                },
                text = {
                    Text(
                        "Prayer check",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
            )
        }
        // Both exits hide the panel and increment OnboardingSignal.dismissed, so each dismissal
        // yields a new value. Choosing "don't remind" also saves perm_dontremind as true first.
        if (showPanel) {
            PermissionsPanel(
                onDismiss = {
                    setShowPanel(false)
                    OnboardingSignal.dismissed.value++
                },
                onDontRemind = {
                    prefs.edit { putBoolean("perm_dontremind", true) }
                    setDontRemind(true)
                    setShowPanel(false)
                    OnboardingSignal.dismissed.value++
                },
            )
        }
    }
}
