/*
 * Builds the app's About tab in Jetpack Compose: a scrolling column of station text, contact
 * links, social buttons and a device section, with full-screen overlays drawn on top. Three
 * remembered flags in AboutScreen decide which overlay shows, and each overlay gets an onClose
 * lambda that clears its own flag. Link taps go through open or openApp, which pass an Intent to
 * the Android activity system and silently drop any failure. Card, LinkRow, RowDivider, Social and
 * Step are shared layout helpers, and Card is internal so other files in the module can reuse it.
 */
package au.com.valtetec.iqkradio.about

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.devicecontrol.DeviceControlScreen
import au.com.valtetec.iqkradio.provisioning.AddDeviceScreen
import au.com.valtetec.iqkradio.ui.clickableNoRipple
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold

@Composable
fun AboutScreen() {
    // The context is read here, in composable scope, because LocalContext.current cannot be read
    // inside the click lambdas that later use it to start activities.
    val ctx = LocalContext.current
    // These flags survive recomposition but reset to false when AboutScreen leaves the
    // composition. Each device row sets only its own flag, and each overlay's onClose clears only
    // that flag.
    var showAddDevice by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // The Box lets the overlays at its end stack over the scrolling Column instead of being placed
    // below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content. The 110dp
        // bottom padding keeps the footer that far above the bottom edge when scrolled to the end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(top = 20.dp, bottom = 110.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ContentScale.Fit scales the logo to the 120dp height while keeping its aspect ratio.
            Image(
                painter = painterResource(R.drawable.logo_plain),
                contentDescription = "Nova Wave",
                modifier = Modifier.height(120.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(10.dp))
            Text("Nova Wave — Sydney", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Nova Wave Broadcasting", color = gold, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            CharityBadge()

            Spacer(Modifier.height(22.dp))

            // Card's content lambda runs in a ColumnScope, so the texts and spacers inside it
            // stack vertically under the card title.
            Card("About the station") {
                Text(
                    "Nova Wave is a family of Muslim families showcasing in-depth tafsir of the Holy Quran in " +
                        "English — word by word, with twelve centuries of world-renowned scholarship behind it. " +
                        "Nova Wave showcases the direct words of Allah — the Quran the way it was meant to be told: " +
                        "preserved correctly and delivered properly.",
                    color = Color.White.copy(alpha = 0.9f), fontSize = 14.5.sp, lineHeight = 20.sp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "\u201CMuslims broadcast world-class tafsir with only the finest equipment money can buy, " +
                        "planned and designed to fully reach its audience by magnifying tafsir and education so " +
                        "listeners understand what they read — and what they convey to Allah.\u201D",
                    color = gold, fontSize = 14.sp, fontStyle = FontStyle.Italic, lineHeight = 20.sp
                )
                Spacer(Modifier.height(12.dp))
                Text("Web Hosting by Sample Hosting: hosting@samplehosting.example",
                    color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            }

            Spacer(Modifier.height(16.dp))

            Card("Contact") {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps. If none is
                // installed, open swallows the exception and the tap does nothing.
                LinkRow(Icons.Filled.Email, "Email us", "mail@novawave.example") {
                    open(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:mail@novawave.example")))
                }
                RowDivider()
                LinkRow(Icons.Filled.Language, "Website", "novawave.example") {
                    open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://novawave.example")))
                }
                RowDivider()
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed. The tel: URI uses the international form,
                // dropping the leading 0 of the displayed area code.
                LinkRow(Icons.Filled.Phone, "Call us", "(02) 5550 0100") {
                    open(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:+61255500100")))
                }
            }

            Spacer(Modifier.height(16.dp))

            Card("Follow us") {
                // Each Social gets weight(1f), so the three tiles split the width left after the
                // two 12dp gaps equally.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Facebook uses plain open, so any handler may take the URL. Instagram and
                    // YouTube go through openApp, which tries their app package first.
                    Social(Icons.Filled.Public, "Facebook", Modifier.weight(1f)) {
                        open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/novawave/")))
                    }
                    Social(Icons.Filled.PhotoCamera, "Instagram", Modifier.weight(1f)) {
                        openApp(ctx,
                            "https://www.instagram.com/novawave",
                            "com.instagram.android"
                        )
                    }
                    Social(Icons.Filled.SmartDisplay, "YouTube", Modifier.weight(1f)) {
                        openApp(ctx,
                            "https://www.youtube.com/@novawave",
                            "com.google.android.youtube"
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Device section: Wi-Fi provisioning, device controls and a setup help guide.
            Card("Nova Wave Device") {
                // These rows only set flags. The matching overlays are drawn at the end of the
                // Box.
                LinkRow(
                    Icons.Filled.Wifi,
                    "Set up device Wi-Fi",
                    "Connect your Nova Wave hardware to your network"
                ) { showAddDevice = true }
                RowDivider()
                LinkRow(
                    Icons.Filled.Tune,
                    "Volume & controls",
                    "Adjust volume and mute on your device"
                ) { showControls = true }
                RowDivider()
                LinkRow(
                    Icons.Filled.HelpOutline,
                    "Setup help",
                    "How to get your device online"
                ) { showHelp = true }
            }

            Spacer(Modifier.height(20.dp))
            Text("© Nova Wave · Sydney, Australia",
                color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
        }

        // The overlays are drawn after the Column in the same Box, so they sit above it. If
        // several flags were true at once, later lines would draw over earlier ones.
        if (showAddDevice) AddDeviceScreen(onClose = { showAddDevice = false })
        if (showControls) DeviceControlScreen(onClose = { showControls = false })
        if (showHelp) DeviceHelpScreen(onClose = { showHelp = false })
    }
}

/**
 * Because background and border come before padding, the pill covers the padded area. CircleShape
 * on a wider-than-tall row gives fully rounded ends.
 */
@Composable
private fun CharityBadge() {
    Row(
        Modifier
            .background(gold.copy(alpha = 0.12f), CircleShape)
            .border(1.dp, gold.copy(alpha = 0.35f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Favorite, null, tint = gold, modifier = Modifier.height(13.dp))
        Spacer(Modifier.width(6.dp))
        Text("Registered charity", color = gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Background and border share the same 18dp shape so they line up. Padding is applied last, so the
 * title and content sit 16dp inside the border. The title is uppercased before display, whatever
 * case the caller passes.
 */
@Composable
internal fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(18.dp))
            .border(1.dp, gold.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .padding(16.dp)
    ) {
        Text(title.uppercase(), color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * clickableNoRipple comes before the vertical padding, so the 8dp above and below the text is also
 * tappable.
 */
@Composable
private fun LinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = gold, modifier = Modifier.height(20.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icons. Long subtitles
        // therefore wrap instead of pushing the arrow off the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null,
            tint = Color.White.copy(alpha = 0.35f), modifier = Modifier.height(14.dp))
    }
}

@Composable
private fun RowDivider() {
    // A 1dp faint line spanning the card width, used between LinkRows.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
}

/**
 * The caller's modifier comes first, so the weight set in the Row applies. Background, click area
 * and padding then all cover the same rounded tile.
 */
@Composable
private fun Social(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, tint = gold, modifier = Modifier.height(24.dp))
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

// ── Setup help ────────────────────────────────────────────────────────────────
// Full-screen overlay with the provisioning steps and the no-app alternative.

@Composable
private fun DeviceHelpScreen(onClose: () -> Unit) {
    // The deep background fills the whole screen, hiding the About content beneath. Scroll comes
    // before padding, so the 24dp inset scrolls with the text. Only the Close text calls onClose
    // here.
    Column(
        Modifier
            .fillMaxSize()
            .background(deep)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Setup help", modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Close", modifier = Modifier.clickableNoRipple(onClose),
                color = gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(18.dp))
        Text("Getting your Nova Wave device online",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // Step numbers are passed by hand, so inserting or reordering steps means renumbering
        // them. Step 2 quotes the "Set up device Wi-Fi" row title from AboutScreen, so the two
        // texts must be changed together.
        Step(1, "Plug in your Nova Wave device and switch it on. Give it a few seconds to start up.")
        Step(2, "Tap “Set up device Wi-Fi”, then Scan. The app finds the device over Bluetooth (it advertises as “PROV_NovaWave”).")
        Step(3, "Enter your home Wi-Fi name and password. The app sends them securely to the device.")
        Step(4, "Wait for “Device connected to Wi-Fi”. Your Nova Wave is now online.")

        Spacer(Modifier.height(14.dp))
        Text("No app? No problem.", color = gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            "You can also set the device up directly: connect to the Wi-Fi network it creates and " +
                "follow its on-screen page. If you did that already, it’s online — you don’t need this screen.",
            color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 19.sp
        )

    }
}

/**
 * The number sits centred in a 26dp gold circle. Top alignment keeps the circle level with the
 * first line when the step text wraps onto several lines.
 */
@Composable
private fun Step(number: Int, text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.height(26.dp).width(26.dp).background(gold, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text(number.toString(), color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Text(text, color = Color.White.copy(alpha = 0.9f), fontSize = 14.5.sp, lineHeight = 20.sp)
    }
}

/**
 * Any Exception from startActivity is caught and ignored. This includes the case where no
 * installed app handles the intent, so a failed tap gives the user no feedback.
 */
private fun open(ctx: android.content.Context, intent: Intent) {
    try { ctx.startActivity(intent) } catch (_: Exception) {}
}

// Opens the URL in the given app's package if it is installed; otherwise lets
// any handler open the plain URL.
private fun openApp(ctx: android.content.Context, httpsUrl: String, pkg: String) {
    // setPackage restricts resolution to that one app. For example, if Instagram is not installed,
    // this first startActivity throws and the catch retries the same URL without a package, so a
    // browser can open it. If that also fails, nothing happens.
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl)).setPackage(pkg)
    try { ctx.startActivity(webIntent) } catch (_: Exception) {
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(httpsUrl))) } catch (_: Exception) {}
    }
}
