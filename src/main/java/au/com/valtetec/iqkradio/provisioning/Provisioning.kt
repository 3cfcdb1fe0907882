/*
 * Builds the Compose UI for putting a nearby device onto Wi-Fi: a dismissible banner that offers
 * setup, and a full-screen flow driven by an EspProvisioner. AddDeviceScreen reads the
 * provisioner's phase on each composition and shows one private view per phase. User actions go
 * back to the provisioner as calls to scanAndConnect, provision, reset or cleanup. The SSID and
 * password live in this screen's remembered state, not in the provisioner, and reach it only
 * through provision. A scan starts only once the Bluetooth or location permissions are granted,
 * either already or through the system prompt.
 */
package au.com.valtetec.iqkradio.provisioning

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold

/**
 * Banner announcing a found device, with "Set up" and dismiss actions.
 */
@Composable
fun DeviceFoundBanner(onSetup: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // Background and border share the same 16 dp rounded shape, so the outline follows the filled
    // corners.
    Row(
        modifier
            .fillMaxWidth()
            .background(Color(0xF20E2620), RoundedCornerShape(16.dp))
            .border(1.dp, gold.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Wifi, null, Modifier.height(24.dp), tint = gold)
        Spacer(Modifier.width(12.dp))
        // The text column takes the leftover width through weight, so the Set up pill and the
        // dismiss icon keep their natural size at the right edge.
        Column(Modifier.weight(1f)) {
            Text("QK Radio device found", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Tap to connect it to Wi-Fi", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        // clickableNoRipple and background come before padding in the chain, so the gold pill and
        // the tap target both include the padded area around the text.
        Text("Set up", Modifier
            .clickableNoRipple(onSetup)
            .background(gold, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // This icon only calls onDismiss; the banner keeps no visibility state of its own, so the
        // caller must stop showing it.
        Icon(Icons.Filled.Close, "Dismiss", Modifier.height(18.dp).clickableNoRipple(onDismiss),
            tint = Color.White.copy(alpha = 0.6f))
    }
}

/** Full-screen flow that finds, connects, and provisions the device. */
@Composable
fun AddDeviceScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one provisioner across recompositions. DisposableEffect(Unit) runs its
    // cleanup once, when the screen leaves composition, so the provisioner is cleaned up even if
    // the user leaves without tapping Close or Done.
    val provisioner = remember { EspProvisioner(context) }
    DisposableEffect(Unit) { onDispose { provisioner.cleanup() } }

    // The Wi-Fi to hand the device: auto-filled with the SSID the phone is on, but editable.
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The when below switches on this value, so the screen redraws on a phase change only if phase
    // is observable Compose state.
    val phase = provisioner.phase

    // Pre-fill the SSID once connected, so the user usually just confirms + enters the password.
    LaunchedEffect(phase) {
        // The effect re-runs on every phase change. The isEmpty guard means that if the flow
        // reaches Ready again after a retry, an SSID the user already typed is kept. If the
        // phone's SSID can't be read, the field stays blank.
        if (provisioner.phase is EspProvisioner.Phase.Ready && ssid.isEmpty()) {
            currentSsid(context)?.let { ssid = it }
        }
    }

    // Permissions needed to scan for the device, which varies by Android version.
    val permissions = remember {
        // API 31 (S) and later scan with the Bluetooth runtime permissions; older versions need
        // fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // The scan starts only when every requested permission comes back granted. If any is denied,
    // nothing happens and the Idle view stays, so tapping Scan asks again. An empty result map
    // also passes all and starts the scan.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) provisioner.scanAndConnect()
    }

    Column(
        Modifier.fillMaxSize().background(deep).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Add QK Radio Device", Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Cleanup runs before onClose, so the provisioner is released at once rather than
            // waiting for the dispose effect.
            Text("Close", Modifier.clickableNoRipple { provisioner.cleanup(); onClose() },
                color = gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Equal-weight spacers above and below the phase view split the free height, which centres
        // the view vertically.
        Spacer(Modifier.weight(1f))

        // Each phase maps to exactly one view. Failed is the only phase whose data is read (its
        // message), and Ready is the only view that receives the SSID and password state.
        when (phase) {
            is EspProvisioner.Phase.Idle -> Intro(onScan = {
                val need = permissions.filter {
                    // Only permissions not yet granted are collected. If none remain, the prompt
                    // is skipped; otherwise the whole array is requested, so the callback's
                    // all-granted check covers every permission.
                    context.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                if (need.isEmpty()) provisioner.scanAndConnect() else launcher.launch(permissions)
            })
            is EspProvisioner.Phase.Scanning -> Status("Searching for your QK Radio…")
            is EspProvisioner.Phase.Connecting -> Status("Connecting securely…")
            is EspProvisioner.Phase.Ready -> WifiForm(
                ssid = ssid, onSsidChange = { ssid = it },
                password = password, onPasswordChange = { password = it },
                onSend = { provisioner.provision(ssid, password) },
            )
            is EspProvisioner.Phase.Provisioning -> Status("Sending Wi-Fi details…")
            is EspProvisioner.Phase.Success -> Done(onDone = { provisioner.cleanup(); onClose() })
            is EspProvisioner.Phase.Failed -> Failure(phase.message, onRetry = { provisioner.reset() })
        }
        Spacer(Modifier.weight(1f))
    }
}

/* ---- Phase views ---- */

@Composable private fun Intro(onScan: () -> Unit) {
    // Like the other phase views, this emits its children straight into the caller's Column, so
    // they stack vertically and are centred horizontally there.
    Icon(Icons.Filled.Wifi, null, Modifier.size(56.dp), tint = gold)
    Spacer(Modifier.height(18.dp))
    Text("Connect your QK Radio device to Wi-Fi.", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    Text(
        "Power on the device and keep it nearby, then tap Scan. It advertises as “PROV_ValteTec”.\n\nAlready set it up through the device's own Wi-Fi page? Then it's connected — you don't need this.",
        color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
    Spacer(Modifier.height(28.dp))
    Primary("Scan & Connect", onScan)
}

/** The Wi-Fi currently joined on this phone, used to pre-fill the form. */
@Suppress("DEPRECATION")
private fun currentSsid(context: Context): String? = try {
    // as? gives null instead of throwing if the service is not a WifiManager, and every later step
    // is null-safe.
    val mgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
        as? WifiManager
    // connectionInfo is deprecated but still used here to read the joined SSID.
    val raw = mgr?.connectionInfo?.ssid?.trim()?.removePrefix("\"")?.removeSuffix("\"")
    // The SSID is trimmed and one quote is stripped from each end, so "\"Home\"" becomes Home.
    // Blank results and the "<unknown ssid>" and "0x" values give null, as does any exception
    // thrown above.
    raw?.takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "0x" }
} catch (_: Exception) { null }

@Composable private fun WifiForm(
    ssid: String, onSsidChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Icon(Icons.Filled.CheckCircle, null, Modifier.size(44.dp), tint = Color(0xFF2ECC71))
    Spacer(Modifier.height(12.dp))
    Text("Connected. Enter your Wi-Fi details.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = ssid, onValueChange = onSsidChange, label = { Text("Wi-Fi name (SSID)") },
        singleLine = true, modifier = Modifier.fillMaxWidth(), colors = fieldColors(),
    )
    Spacer(Modifier.height(10.dp))
    // The password is masked only on screen; the state holds it as plain text, and
    // KeyboardOptions.Default sets no password keyboard type.
    OutlinedTextField(
        value = password, onValueChange = onPasswordChange, label = { Text("Wi-Fi password") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(), colors = fieldColors(),
    )
    Spacer(Modifier.height(8.dp))
    Text("These are sent only to your QK Radio device.", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    Spacer(Modifier.height(20.dp))
    // Send stays disabled until an SSID is entered; an empty password is allowed and goes to
    // provision unchanged.
    Primary("Send to Device", onSend, enabled = ssid.isNotEmpty())
}

@Composable private fun Done(onDone: () -> Unit) {
    Icon(Icons.Filled.CheckCircle, null, Modifier.size(60.dp), tint = Color(0xFF2ECC71))
    Spacer(Modifier.height(16.dp))
    Text("Device connected to Wi-Fi!", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text("Your QK Radio is now online.", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
    Spacer(Modifier.height(24.dp))
    // Done releases the provisioner and then closes the screen, in the same order as Close.
    Primary("Done", onDone)
}

@Composable private fun Failure(message: String, onRetry: () -> Unit) {
    Icon(Icons.Filled.Warning, null, Modifier.size(50.dp), tint = Color(0xFFF2A93B))
    Spacer(Modifier.height(16.dp))
    Text(message, color = Color.White, fontSize = 14.sp)
    Spacer(Modifier.height(22.dp))
    // Retry only calls reset; the view shown next depends on the phase the provisioner moves to.
    Primary("Try Again", onRetry)
}

@Composable private fun Status(text: String) {
    // This indeterminate spinner is shared by the Scanning, Connecting and Provisioning phases,
    // each with its own caption.
    CircularProgressIndicator(color = gold)
    Spacer(Modifier.height(18.dp))
    Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
}

@Composable private fun Primary(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // A full-width gold button is used for every primary action. enabled defaults to true, and
    // only WifiForm passes a condition.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color.Black)) {
        Text(text, Modifier.padding(vertical = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * This must be a composable because OutlinedTextFieldDefaults.colors has to be called during
 * composition; both text fields use it, so they share the same palette.
 */
@Composable private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    focusedLabelColor = gold, unfocusedLabelColor = Color.White.copy(alpha = 0.6f),
    focusedBorderColor = gold, unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
    cursorColor = gold,
)
