package au.com.valtetec.iqkradio.devicecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.about.Card
import au.com.valtetec.iqkradio.ui.accent
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold
import java.util.Locale
import kotlin.math.roundToInt

/** Full-screen controls for the QK Radio box on the LAN, over [DeviceControlVM]. */
@Composable
fun DeviceControlScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val vm = remember { DeviceControlVM(context) }
    // Leaving the screen by any route stops polling and discovery.
    DisposableEffect(Unit) { vm.start(); onDispose { vm.stop() } }
    // Result of the last Forget Wi-Fi; shown above every state, since success turns the box Offline.
    var note by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(deep)
            .verticalScroll(rememberScrollState())
            // The dock stays drawn over the bottom of the screen.
            .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 110.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Device controls", Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Close", Modifier.clickableNoRipple(onClose),
                color = gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        note?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = gold, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))

        when (vm.conn) {
            DeviceControlVM.Conn.Searching -> {
                CircularProgressIndicator(color = gold)
                Spacer(Modifier.height(18.dp))
                Text("Looking for your QK Radio on this network…", color = Color.White, fontSize = 16.sp)
            }
            DeviceControlVM.Conn.Manual -> ManualEntry(onConnect = { vm.useManual(it) })
            DeviceControlVM.Conn.Offline -> {
                Text("Your QK Radio is offline or out of reach.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("Check that it is powered on and on the same Wi-Fi as this phone.",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                Spacer(Modifier.height(22.dp))
                Primary("Retry") { note = null; vm.retry() }
            }
            DeviceControlVM.Conn.Connected -> {
                val s = vm.status
                if (s == null) {
                    CircularProgressIndicator(color = gold)
                    Spacer(Modifier.height(18.dp))
                    Text("Loading…", color = Color.White, fontSize = 16.sp)
                } else Controls(vm, s, onForget = {
                    vm.forgetWiFi { ok ->
                        note = if (ok) "Wi-Fi forgotten on the box."
                        else "Could not reach the box to forget its Wi-Fi."
                    }
                })
            }
        }
    }
}

@Composable private fun ManualEntry(onConnect: (String) -> Unit) {
    var address by remember { mutableStateOf("") }
    Text("Couldn't find your QK Radio automatically.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("Enter the address shown on the device's screen or in your router.",
        color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = address, onValueChange = { address = it }, label = { Text("IP address") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedLabelColor = gold, unfocusedLabelColor = Color.White.copy(alpha = 0.6f),
            focusedBorderColor = gold, unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            cursorColor = gold,
        ),
    )
    Spacer(Modifier.height(20.dp))
    Primary("Connect") { onConnect(address) }
}

/** Bulb colours offered as swatches; "Off" is all channels 0. */
private val swatches = listOf(
    "Red" to DeviceControlVM.Led(255, 0, 0),
    "Green" to DeviceControlVM.Led(0, 255, 0),
    "Blue" to DeviceControlVM.Led(0, 0, 255),
    "Warm" to DeviceControlVM.Led(255, 170, 60),
    "White" to DeviceControlVM.Led(255, 255, 255),
    "Off" to DeviceControlVM.Led(0, 0, 0),
)

@Composable private fun Controls(vm: DeviceControlVM, s: DeviceControlVM.Status, onForget: () -> Unit) {
    Section("Playback") {
        Text(if (s.playing) "Playing" else "Not playing", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Stream reconnects: ${s.reconnects}", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        s.prayer?.let {
            Spacer(Modifier.height(6.dp))
            Text("Now: ${it.current} · Next: ${it.next}", color = gold, fontSize = 13.sp)
        }
    }
    Section("Volume") {
        // Follows the box's volume; a drag is sent once it is finished.
        var level by remember(s.volume) { mutableFloatStateOf(s.volume.toFloat()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Volume ${level.roundToInt()}", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
            Text(if (s.muted) "Unmute" else "Mute", Modifier
                .clickableNoRipple { vm.toggleMute() }
                .background(if (s.muted) gold else Color.White.copy(alpha = 0.1f), CircleShape)
                .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (s.muted) Color.Black else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Slider(
            value = level, onValueChange = { level = it }, valueRange = 0f..100f,
            onValueChangeFinished = { vm.setVolume(level.roundToInt()) },
            colors = SliderDefaults.colors(thumbColor = gold, activeTrackColor = gold),
        )
        if (s.muted) Text("Muted", color = gold, fontSize = 12.sp)
    }
    Section("Light") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            swatches.forEach { (name, led) ->
                val on = if (led.isOff) s.led?.isOff == true else s.led == led
                Column(
                    Modifier.weight(1f).clickableNoRipple { vm.setLed(led.r, led.g, led.b) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val c = if (led.isOff) Color.Black else Color(led.r, led.g, led.b)
                    Box(Modifier.size(30.dp).background(c, CircleShape)
                        .border(if (on) 2.dp else 1.dp, if (on) gold else Color.White.copy(alpha = 0.3f), CircleShape))
                    Text(name, color = if (on) gold else Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
                }
            }
        }
    }
    s.schedule?.let { sc ->
        Section("Daily schedule") {
            Toggle("Stop playback daily", sc.stopEnabled) { vm.setSchedule(it, sc.stopAt, sc.startAtFajr, sc.nightDisplay) }
            if (sc.stopEnabled) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Stop at ${sc.stopAt}", Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                listOf("-30 min" to -30, "+30 min" to 30).forEach { (label, step) ->
                    Text(label, Modifier
                        .clickableNoRipple { vm.setSchedule(true, shift(sc.stopAt, step), sc.startAtFajr, sc.nightDisplay) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Toggle("Play at Fajr", sc.startAtFajr) { vm.setSchedule(sc.stopEnabled, sc.stopAt, it, sc.nightDisplay) }
            Toggle("Night display", sc.nightDisplay) { vm.setSchedule(sc.stopEnabled, sc.stopAt, sc.startAtFajr, it) }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text("Forget Wi-Fi", Modifier.clickableNoRipple(onForget).padding(8.dp),
        color = Color(0xFFF2A93B), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text("The box forgets its Wi-Fi network and goes offline.",
        color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
}

/** "HH:mm" moved by [minutes], wrapping round midnight; an unreadable time counts as 23:00. */
private fun shift(hhmm: String, minutes: Int): String {
    val p = hhmm.split(":")
    val h = p.getOrNull(0)?.toIntOrNull(); val m = p.getOrNull(1)?.toIntOrNull()
    val t = ((if (h != null && m != null) h * 60 + m else 23 * 60) + minutes).mod(24 * 60)
    return String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60)
}

@Composable private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is the tap target as well as the switch.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = accent))
    }
}

// The About screen's card, with room below it.
@Composable private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(title, content)
    Spacer(Modifier.height(14.dp))
}

@Composable private fun Primary(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color.Black)) {
        Text(text, Modifier.padding(vertical = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
