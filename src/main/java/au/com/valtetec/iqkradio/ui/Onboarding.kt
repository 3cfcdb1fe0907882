/*
 * Shows a modal panel that takes the user through the app's runtime permissions and counts how
 * many are granted. PermissionsPanel builds a fixed list of Perm entries, sorts each into GRANTED,
 * ASK or DENIED through the local stateOf, and draws one PermissionRow per entry, then a progress
 * count and two buttons. A tap either launches the platform permission request or opens the app's
 * system settings page. Each request result and each ON_RESUME increments a counter, so every
 * state is read again. The asked map must be set before a request launches, because stateOf
 * reports DENIED only for permissions already requested in this composition.
 */
package au.com.valtetec.iqkradio.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import au.com.valtetec.iqkradio.R

@Composable
fun PermissionsPanel(onDismiss: () -> Unit, onDontRemind: () -> Unit) {
    val context = LocalContext.current
    // Null when the context is not an Activity; stateOf then never returns DENIED, so every
    // ungranted row stays askable.
    val activity = context as? Activity

    // The notifications permission only exists on Android 13+.
    val perms = remember {
        // Built once per composition, so on a device below Android 13 the list has three entries
        // instead of four, and every count and the progress fraction use that size.
        buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Perm(Manifest.permission.POST_NOTIFICATIONS, Icons.Filled.Notifications, R.string.perm_notif, R.string.perm_notif_desc))
            }
            add(Perm(Manifest.permission.ACCESS_FINE_LOCATION, Icons.Filled.LocationOn, R.string.location, R.string.perm_location_desc))
            add(Perm(Manifest.permission.CAMERA, Icons.Filled.CameraAlt, R.string.perm_camera, R.string.perm_camera_desc))
            add(Perm(Manifest.permission.RECORD_AUDIO, Icons.Filled.Mic, R.string.perm_mic, R.string.perm_mic_desc))
        }
    }

    // Tracks whether we've already asked this session (for the denied/ask
    // heuristic). `bump` re-reads state after the app returns from the system
    // dialog or Settings.
    val asked = remember { mutableStateMapOf<String, Boolean>() }
    // Held only in memory with remember, so the asked flags and this counter start over whenever
    // the panel leaves composition.
    var bump by remember { mutableStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is registered again if the owner changes. onDispose
    // removes it, so a closed panel no longer receives events.
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) bump++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Both callbacks ignore the result they are given and only bump the counter; the real state is
    // always read again from checkSelfPermission.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { bump++ }
    val multi = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { bump++ }

    // The rationale check alone cannot tell "never asked" from "blocked", because
    // shouldShowRequestPermissionRationale is false in both cases. Requiring asked[p] keeps a
    // first-time row at ASK instead of showing Open settings before any request was made.
    fun stateOf(p: String): PermState {
        // Reading bump makes callers re-evaluate when it changes.
        bump
        if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED) return PermState.GRANTED
        // Permanently blocked once we've asked and the dialog will not show again.
        if (activity != null && asked[p] == true &&
            !activity.shouldShowRequestPermissionRationale(p)
        ) return PermState.DENIED
        return PermState.ASK
    }

    // Called during composition, so the bump read inside stateOf makes this count recompute after
    // a request result or a resume.
    val granted = perms.count { stateOf(it.permission) == PermState.GRANTED }
    val allGranted = granted == perms.size

    // The dimmed full-screen Box sits behind the card and keeps it clear of the system bars.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).windowInsetsPadding(WindowInsets.systemBars).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 26.dp).background(mid.copy(alpha = 0.86f), RoundedCornerShape(26.dp)).border(1.dp, gold.copy(alpha = 0.35f), RoundedCornerShape(26.dp)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.logo_plain), null, Modifier.height(64.dp))
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.onboard_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.onboard_tap_hint), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp))

            // The state passed to the row decides its label; the click handler below calls stateOf
            // again, so the branch it takes uses the state at tap time.
            perms.forEach { p ->
                PermissionRow(p.icon, p.titleRes, p.descRes, stateOf(p.permission)) {
                    // Explicit tap: ask, or open Settings if denied.
                    when (stateOf(p.permission)) {
                        // The "package" URI with this app's package name opens this app's details
                        // page in system settings, where a blocked permission can be turned on by
                        // hand.
                        PermState.DENIED -> context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                        PermState.ASK -> {
                            // Marked before launching, so that after a refusal that blocks further
                            // prompts the next stateOf call can report DENIED.
                            asked[p.permission] = true
                            launcher.launch(p.permission)
                        }
                        // Does nothing; PermissionRow does not call onTap for granted rows in the
                        // first place.
                        PermState.GRANTED -> {}
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.perms_granted_label), Modifier.weight(1f), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // For example, two of four granted shows "2/4".
                Text("$granted/${perms.size}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(5.dp))
            // The same example gives a progress of 2 / 4.0 = 0.5.
            LinearProgressIndicator(
                progress = { granted / perms.size.toFloat() },
                Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50)),
                color = accent, trackColor = Color.White.copy(alpha = 0.12f)
            )

            Spacer(Modifier.height(12.dp))
            // Primary: asks for everything still askable, or closes when nothing is left.
            Text(
                stringResource(if (allGranted) R.string.get_started else R.string.continue_btn),
                Modifier.fillMaxWidth()
                    .background(gold, RoundedCornerShape(50))
                    .clickableNoRipple {
                        // DENIED rows are left out; those send the user to Settings from the row.
                        val toAsk = perms.filter { stateOf(it.permission) == PermState.ASK }.map { it.permission }
                        // Marks every requested permission as asked before the multi-request
                        // launches. When nothing is askable the button dismisses, even if some
                        // rows are still DENIED. For example, with one granted and three blocked,
                        // the label reads Continue and a tap calls onDismiss.
                        if (toAsk.isNotEmpty()) { toAsk.forEach { asked[it] = true }; multi.launch(toAsk.toTypedArray()) }
                        else onDismiss()
                    }.padding(vertical = 13.dp),
                color = deep, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            // Only forwards the tap; what "don't show again" means is up to the caller's
            // onDontRemind.
            Text(
                stringResource(R.string.dont_show_again),
                Modifier.clickableNoRipple { onDontRemind() },
                color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp
            )
        }
    }
}

/**
 * Draws one permission row: an icon tile, a title and description, and a trailing marker for its
 * state. Taps reach onTap only when the row's state is not GRANTED, so a granted row cannot start
 * a request.
 */
@Composable
private fun PermissionRow(icon: ImageVector, titleRes: Int, descRes: Int, state: PermState, onTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(15.dp))
            .clickableNoRipple {
                // Uses the state passed in at composition. PermissionsPanel still checks the state
                // again inside onTap before acting.
                if (state != PermState.GRANTED) onTap()
            }
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).background(gold.copy(alpha = 0.14f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = gold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(titleRes), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(descRes), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // GRANTED shows a check icon, ASK shows a filled Allow pill, and DENIED shows plain Open
        // settings text, matching the three actions PermissionsPanel takes on a tap.
        when (state) {
            PermState.GRANTED -> Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = accent)
            PermState.ASK -> Text(
                stringResource(R.string.allow_btn),
                Modifier.background(gold, CircleShape).padding(horizontal = 11.dp, vertical = 5.dp),
                color = deep, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            PermState.DENIED -> Text(stringResource(R.string.open_settings), color = gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
