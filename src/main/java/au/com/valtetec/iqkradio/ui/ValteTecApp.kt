/*
 * Root Compose screen: ValteTecApp keeps the selected tab, the add-device wizard flag and the
 * permission panel flags, and passes each value with its setter to ValteTecAppContent inside the
 * theme and background. On every resume it re-checks runtime permissions through anyMissing and
 * starts DeviceWatcher and BleBackgroundScanner; on pause only DeviceWatcher is stopped. A setup
 * request from DeviceWatcher is cleared and turned into showAddDevice. Dock draws the bottom tab
 * bar, turning a touch x into a tab index and sliding a pill under the chosen tab, while
 * PulsingIcon and TwinklingMoon animate the tab icons.
 */
package au.com.valtetec.iqkradio.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.NightlightRound
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.session.MediaController
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.provisioning.BleBackgroundScanner
import au.com.valtetec.iqkradio.provisioning.DeviceWatcher

@Composable
fun ValteTecApp(controller: MediaController?) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("qk", Context.MODE_PRIVATE)
    // Seeded from prefs only when first remembered; the setter passed down changes only this
    // in-memory state, so any saving of the flag must happen in the content code.
    var dontRemind by remember { mutableStateOf(prefs.getBoolean("perm_dontremind", false)) }
    var showPanel by remember { mutableStateOf(false) }

    // при resume: проверка разрешений, старт DeviceWatcher и BLE scanner; при pause — stop DeviceWatcher
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner gets a fresh observer; onDispose removes it so the
    // observer does not outlive this composition.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // The panel is only ever opened here, and only while dontRemind is false; closing
                // it goes through the setter handed to the content.
                if (!dontRemind && anyMissing(context)) showPanel = true
                DeviceWatcher.start(context)
                BleBackgroundScanner.start(context)
            }
            // BleBackgroundScanner is not stopped on pause, so only DeviceWatcher follows the
            // resume/pause pair.
            if (e == Lifecycle.Event.ON_PAUSE) DeviceWatcher.stop()
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Index into Dock's items, 0..3 in Radio, Prayer, Quran, About order.
    var tab by remember { mutableStateOf(0) }
    var showAddDevice by remember { mutableStateOf(false) }
    // запрос DeviceWatcher открыть setup → wizard
    val openSetup = DeviceWatcher.openSetupRequested
    // Restarts only when the value read during composition changes; the live flag is re-checked
    // inside, and clearing it first means one request opens the wizard once.
    LaunchedEffect(openSetup) {
        if (DeviceWatcher.openSetupRequested) {
            DeviceWatcher.clearOpenSetup()
            DeviceWatcher.consumed()
            showAddDevice = true
        }
    }
    ValteTecTheme {
        AppBackground {
            ValteTecAppContent(controller, prefs, tab, { tab = it }, showAddDevice, { showAddDevice = it }, showPanel, { showPanel = it }, dontRemind, { dontRemind = it })
        }
    }
}

/**
 * True if at least one needed permission is not granted; POST_NOTIFICATIONS is added only on API
 * 33+ because it is not a runtime permission below that.
 */
private fun anyMissing(context: Context): Boolean {
    val needed = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
    }
    return needed.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
}

@Composable
fun Dock(selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // 4 tabs: Radio, Prayer, Quran, About (indices 0..3)
    val items: List<TabItem> = listOf(
        TabItem(R.string.tab_radio, Icons.Filled.Podcasts),
        TabItem(R.string.tab_prayer, Icons.Filled.Star),
        TabItem(R.string.tab_quran, Icons.AutoMirrored.Filled.MenuBook),
        TabItem(R.string.tab_about, Icons.Filled.Info),
    )
    val n = items.size
    val density = LocalDensity.current
    val barWidthPx = remember { mutableStateOf(0) }
    // Ширина ячейки таба (по пикселям бара), все N вкладок равной ширины (weight(1f)).
    val tabWidthDp = with(density) { (barWidthPx.value.toFloat() / n).toDp() }
    // The target is the left edge of the selected cell, e.g. selected 2 → 2 × 98 dp ≈ 196 dp;
    // damping 0.6 lets the pill overshoot slightly before it settles.
    val pillOffset by animateDpAsState(
        targetValue = tabWidthDp * selected,
        animationSpec = spring(dampingRatio = 0.6f),
        label = "pill")

    // x-координата касания → индекс вкладки
    fun select(x: Float) {
        // Skips input before the bar is measured, when the cell width would be zero.
        if (barWidthPx.value <= 0) return
        // Example: x = 700 on a 1080 px bar gives 700 / 270 = 2.59 → tab 2; a drag past either
        // edge gives a negative or too-large index, which coerceIn clamps to 0 or 3.
        onSelect((x / (barWidthPx.value.toFloat() / n)).toInt().coerceIn(0, n - 1))
    }

    // Принудительно LTR для Row (независимо от locale) — позиции ячеек в пикселях
    // совпадают с onSelect-индексацией, pill стоит под выбранной вкладкой.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Box(modifier = modifier
        .fillMaxWidth().height(66.dp)
        .background(deep.copy(alpha = 0.85f), RoundedCornerShape(30.dp))
        .onSizeChanged { barWidthPx.value = it.width }
        .pointerInput(n, barWidthPx.value) {
            detectTapGestures { o -> select(o.x) }
        }
        .pointerInput(n, barWidthPx.value) {
            // Calls select on every drag move, so sliding a finger across the bar switches tabs as
            // it goes, often repeating the same index.
            detectDragGestures { ch, _ -> select(ch.position.x) }
        }
    ) {
        // sliding pill — под выбранной вкладкой, ширина = ячейка с внутренним padding.
        if (barWidthPx.value > 0) {
            Box(Modifier.offset(x = pillOffset)
                .width(tabWidthDp).fillMaxHeight()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(50)))
        }
        // Tabs (визуальный порядок слева-направо, LTR)
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            items.forEachIndexed { index, item ->
                val sel = selected == index
                val sc by animateFloatAsState(if (sel) 1.08f else 1.0f, label = "sc")
                // weight(1f) keeps the cells equal, which the pixel maths in select and pillOffset
                // relies on; scaling through graphicsLayer does not change layout, so the hit
                // areas stay aligned.
                Column(
                    Modifier.weight(1f).graphicsLayer { scaleX = sc; scaleY = sc },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Tied to position: index 1 is Prayer, so reordering items must move this
                    // check too.
                    if (index == 1) {
                        // Prayer: полумесяц с мерцающими звёздами
                        TwinklingMoon(active = sel)
                    } else {
                        PulsingIcon(item.icon, active = sel)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(item.labelRes), color = if (sel) gold else Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    } // CompositionLocalProvider LTR
}

/** Active tab icon ramps alpha 0.4→1.0 в 1.3 s loop. Inactive — постоянный translucent white. */
@Composable
private fun PulsingIcon(icon: ImageVector, active: Boolean) {
    val infinite = rememberInfiniteTransition(label = "tab")
    val ramp by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart),
        label = "ramp")
    // Maps ramp 0..1 to alpha 0.4..1.0, e.g. ramp 0.5 → 0.7; with Restart the alpha drops from 1.0
    // back to 0.4 every 1.3 s.
    val alpha = ramp * 0.6f + 0.4f
    val tint = if (active) gold else Color.White
    // The transition keeps running while the tab is inactive, but its value is ignored and the
    // alpha stays fixed at 0.6.
    val a = if (active) alpha else 0.6f
    Icon(icon, null, Modifier.size(26.dp), tint = tint.copy(alpha = a))
}

/** Prayer: полумесяц (NightlightRound); в активном состоянии — две звезды,
 *  мерцающие поочерёдно (цикл 1.1 s). */
@Composable
private fun TwinklingMoon(active: Boolean) {
    val infinite = rememberInfiniteTransition(label = "moon")
    val phase by infinite.animateFloat(
        initialValue = 0f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart),
        label = "p")
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // Неактивный — полупрозрачный белый, активный — gold + звёзды.
        Icon(Icons.Outlined.NightlightRound, null, Modifier.size(24.dp),
            tint = if (active) gold else Color.White.copy(alpha = 0.6f))
        if (active) {
            // phase runs 0→2 over 1.1 s, so toInt() is 0 for about the first 0.55 s and 1 for the
            // rest; the two stars swap between full and 0.25 alpha.
            val s1 = if (phase.toInt() == 0) 1f else 0.250f
            val s2 = if (phase.toInt() == 1) 1f else 0.250f
            Icon(Icons.Filled.Star, null, Modifier.size(9.dp).align(Alignment.TopEnd),
                        tint = gold.copy(alpha = s1))
            Icon(Icons.Filled.Star, null, Modifier.size(6.dp).align(Alignment.CenterEnd),
                        tint = gold.copy(alpha = s2))
        }
    }
}

/**
 * Centred full-size screen that shows the given icon and title above the localized coming-soon
 * text.
 */
@Composable
fun Placeholder(title: String, icon: ImageVector) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        Icon(icon, null, tint = gold, modifier = Modifier.size(52.dp))
        Spacer(Modifier.height(16.dp))
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.coming_soon), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, letterSpacing = 2.sp)
    }
}
