/*
 * Builds the Qibla direction screens: a small dial, a full-screen compass over satellite imagery,
 * and a camera overlay that places a Kaaba picture where the Qibla lies. rememberQiblaState asks
 * for location permission, registers a rotation-vector sensor listener and fills one shared
 * QiblaState with the great-circle bearing to the Kaaba and a cached satellite image of the user's
 * surroundings. The composables only read that state: relativeQibla sets where the pointer,
 * bearing line or AR marker is placed, heading turns the imagery, and aligned switches colours and
 * captions. QiblaCompassPage opens QiblaARPage in a dialog, and both pass the same state object.
 */
package au.com.valtetec.iqkradio.prayer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.ui.accent
import au.com.valtetec.iqkradio.ui.deep
import au.com.valtetec.iqkradio.ui.gold
import au.com.valtetec.iqkradio.ui.goldHi
import au.com.valtetec.iqkradio.ui.mid
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.comparisons.minOf
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kaaba position as latitude then longitude in decimal degrees; bearingToKaaba reads index 0 as
 * latitude and index 1 as longitude.
 */
private val KAABA = doubleArrayOf(21.4225, 39.8262)
/**
 * Fallback position with the same [latitude, longitude] layout, used when no last known location
 * is available.
 */
internal val SYDNEY = doubleArrayOf(-33.8688, 151.2093)

/**
 * Initial great-circle bearing from (lat, lon) to the Kaaba, in degrees clockwise from true north:
 * y and x are the east and north parts of the direction at the start point, and atan2(y, x) gives
 * their angle.
 */
internal fun bearingToKaaba(lat: Double, lon: Double): Double {
    val p1 = Math.toRadians(lat)
    val p2 = Math.toRadians(KAABA[0])
    val dl = Math.toRadians(KAABA[1] - lon)
    val y = sin(dl) * cos(p2)
    val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
    // atan2 returns -180..180, so adding 360 and taking the remainder maps it into 0 until 360;
    // for example -90 becomes 270 (due west) and 45 stays 45.
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Builds an Esri World Imagery export request for a square image of size×size pixels centred on
 * the point, spanning ±halfDeg of latitude, with both the box and the output in WGS84 (EPSG:4326).
 */
private fun esriUrl(lat: Double, lon: Double, halfDeg: Double = 0.0035, size: Int = 256): String {
    // A degree of longitude shrinks by cos(latitude), so the longitude half-width is widened to
    // cover about the same ground distance: at 60° latitude cos is 0.5 and halfDeg 0.0014 gives
    // 0.0028. The 0.2 floor caps the widening at five times near the poles.
    val dl = (halfDeg / max(0.2, cos(Math.toRadians(lat))))
    val bbox = "${lon - dl},${lat - halfDeg},${lon + dl},${lat + halfDeg}"
    return "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/export?" +
        "bbox=$bbox&bboxSR=4326&imageSR=4326&size=$size,$size&format=jpg&f=image"
}

/**
 * Creates the shared QiblaState once per composition and keeps it updated. Sensor updates start
 * straight away, while the bearing and satellite image are filled only once location permission is
 * held.
 */
@Composable
fun rememberQiblaState(): QiblaState {
    val ctx = LocalContext.current
    val state = remember { QiblaState() }
    // Either fine or coarse location is enough, because only an approximate position is needed for
    // the bearing.
    var hasPerm by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The result maps each requested permission to whether it was granted; granting either one
    // counts as having permission and restarts the location effect below.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        hasPerm = r.values.any { it }
    }
    // Keyed on Unit, so the permission prompt is launched at most once, on first composition.
    LaunchedEffect(Unit) {
        if (!hasPerm) launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // The listener is remembered by rememberQiblaSensorListener, so registration and
    // unregistration below act on the same instance.
    val listener = rememberQiblaSensorListener(state)
    DisposableEffect(Unit) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // On devices without a rotation-vector sensor nothing is registered, so the state receives
        // no updates from this listener.
        if (sensor != null) sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(listener) }
    }

    // Keyed on hasPerm, so it runs again once the permission result turns it true; without
    // permission it returns at once and leaves bearing and satellite at QiblaState's own initial
    // values.
    LaunchedEffect(hasPerm) {
        if (!hasPerm) return@LaunchedEffect
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var loc: Location? = null
        // GPS is tried first and network second; a null from both, or a revoked permission
        // (SecurityException), falls through to the Sydney coordinates.
        try { loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (_: SecurityException) {}
        // The bearing is set before the image fetch starts, so the direction shows while the
        // download is still running.
        val lat = loc?.latitude ?: SYDNEY[0]
        val lon = loc?.longitude ?: SYDNEY[1]
        state.bearing = bearingToKaaba(lat, lon)
        // Tight satellite zoom for the compass screen
        state.satellite = fetchBitmap(ctx, esriUrl(lat, lon, halfDeg = 0.0014, size = 768))
    }
    return state
}

/**
 * Fetches a satellite image on the IO dispatcher, reading a cached copy from the app cache
 * directory when one exists. Any exception, such as a timeout, an error response or an unreadable
 * file, makes the whole call return null.
 */
private suspend fun fetchBitmap(ctx: Context, url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        // The cache key is the URL's hash, so repeat visits from the same rounded position and
        // zoom reuse the file; a zero-length file is treated as missing.
        val f = File(ctx.cacheDir, "qibla_sat_${url.hashCode()}.jpg")
        if (f.exists() && f.length() > 0) {
            BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
        } else {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            }
            // The connection is closed in finally whether the read succeeds or throws.
            val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            // A failed cache write is ignored, so the freshly downloaded bytes are still decoded
            // and shown.
            runCatching { f.writeBytes(bytes) }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }.getOrNull()
}

/** The Kaaba cube drawn with Canvas. */
@Composable
fun KaabaCube(modifier: Modifier = Modifier) {
    // Draws a three-face isometric cube: the top diamond is 0.8w wide and 0.4w deep (a 2:1 ratio),
    // and the side faces drop a further 0.42h. In a 32×36 dp box the top vertex is at y 2.88, the
    // side corners at 9.28, the front corner at 15.68, and the bottom front corner at 30.8, inside
    // the 36 dp height.
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val top = Offset(w / 2f, h * 0.08f)
        val right = Offset(w / 2f + w * 0.4f, h * 0.08f + w * 0.4f * 0.5f)
        val bottom = Offset(w / 2f, h * 0.08f + w * 0.4f)
        val left = Offset(w / 2f - w * 0.4f, h * 0.08f + w * 0.4f * 0.5f)
        val leftD = Offset(left.x, left.y + h * 0.42f)
        val rightD = Offset(right.x, right.y + h * 0.42f)
        val bottomD = Offset(bottom.x, bottom.y + h * 0.42f)
        fun poly(a: Offset, b: Offset, c: Offset, d: Offset): Path = Path().apply {
            val p = listOf(a, b, c, d)
            moveTo(p[0].x, p[0].y); for (i in 1..p.lastIndex) lineTo(p[i].x, p[i].y); close()
        }
        drawPath(poly(top, right, bottom, left), Color(0xFF424242))
        drawPath(poly(left, bottom, bottomD, leftD), Color(0xFF262626))
        drawPath(poly(bottom, right, rightD, bottomD), Color(0xFF121212))
        fun lerp(a: Offset, b: Offset, t: Float) = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        // A gold band runs across both side faces from 40% to 58% of their height; the right face
        // copy is slightly transparent so it reads as shaded.
        drawPath(poly(lerp(left, leftD, 0.40f), lerp(bottom, bottomD, 0.40f), lerp(bottom, bottomD, 0.58f), lerp(left, leftD, 0.58f)), gold)
        drawPath(poly(lerp(bottom, bottomD, 0.40f), lerp(right, rightD, 0.40f), lerp(right, rightD, 0.58f), lerp(bottom, bottomD, 0.58f)), gold.copy(alpha = 0.85f))
        // Maps face coordinates to canvas points on the left face: s runs 0..1 from the left edge
        // to the front edge, and t runs 0..1 from the top of the face down to its bottom.
        fun pt(s: Float, t: Float): Offset = lerp(lerp(left, bottom, s), lerp(leftD, bottomD, s), t)
        drawPath(poly(pt(0.50f, 0.60f), pt(0.85f, 0.60f), pt(0.85f, 0.93f), pt(0.50f, 0.93f)), gold)
    }
}

/**
 * Draws an upward-pointing triangle of size w×h centred ringDp dp above the canvas centre, then
 * rotates it clockwise by angleDeg about that centre. An angle of 0 puts it straight up and 90
 * puts it to the right.
 */
private fun DrawScope.pointer(angleDeg: Float, color: Color, ringDp: Float, w: Dp, h: Dp) {
    val c = center
    withTransform({ rotate(angleDeg, c) }) {
        // cy is the triangle's own centre; the tip sits ph/2 above it and the base ph/2 below it.
        val pw = w.toPx(); val ph = h.toPx(); val cx = c.x; val cy = c.y - ringDp.dp.toPx()
        val p = Path().apply {
            moveTo(cx, cy - ph / 2); lineTo(cx - pw / 2, cy + ph / 2); lineTo(cx + pw / 2, cy + ph / 2); close()
        }
        drawPath(p, color)
    }
}

/**
 * Compact dial: the cube sits in the middle, a ring surrounds it, and a triangle orbits the ring
 * pointing toward the Qibla relative to the current heading.
 */
@Composable
fun QiblaDial(state: QiblaState, modifier: Modifier = Modifier) {
    val ring = if (state.aligned) goldHi else gold
    Box(modifier.size(84.dp), contentAlignment = Alignment.Center) {
        KaabaCube(Modifier.size(width = 32.dp, height = 36.dp))
        // Radius is inset by half the 2.5 dp stroke, so the ring's outer edge lands exactly at the
        // 35 dp canvas edge.
        Canvas(Modifier.size(70.dp)) { drawCircle(ring, radius = this.size.minDimension / 2f - 1.25.dp.toPx(), style = Stroke(2.5.dp.toPx())) }
        // With ringDp 45 and h 15, the triangle's base sits 37.5 dp from centre, just outside the
        // ring's 35 dp outer edge, and its tip reaches 52.5 dp.
        Canvas(Modifier.size(84.dp)) { pointer(state.relativeQibla, ring, ringDp = 45f, w = 20.dp, h = 15.dp) }
    }
}

/** Camera AR view: the Kaaba photo pinned on a gold needle over the live camera.
 *  Tilting the phone moves the Kaaba up or down towards the horizon. */
@Composable
fun QiblaARPage(state: QiblaState, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Camera permission is checked on entry and requested once if missing; until it is granted a
    // text message replaces the preview.
    var camOk by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val camLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camOk = it }
    LaunchedEffect(Unit) { if (!camOk) camLauncher.launch(Manifest.permission.CAMERA) }

    val infinite = rememberInfiniteTransition(label = "arthrob")
    // Scale pulses from 1 to 1.14 and back every 800 ms, applied to the close button below.
    val tPulse by infinite.animateFloat(1f, 1.14f, infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse), "x")
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
            // Swipe down to close
            var drag = 0f
            // fired makes sure one long swipe calls onClose only once; both counters reset at the
            // start of each drag.
            var fired = false
            detectVerticalDragGestures(
                onDragStart = { drag = 0f; fired = false },
                onDragEnd = { drag = 0f },
            ) { _, dy ->
                drag += dy
                // dy is in pixels, so the swipe must travel more than 180 px downward in total;
                // upward movement subtracts from the sum.
                if (drag > 180f && !fired) { fired = true; onClose() }
            }
        }
    ) {
        val screenW = maxWidth; val screenH = maxHeight
        if (camOk) {
            // The factory runs once per view: when the camera provider is ready on the main
            // thread, it unbinds any earlier use cases and binds a back-camera preview to the host
            // lifecycle owner. Failures, such as the device having no back camera, are swallowed
            // and leave the preview blank.
            AndroidView(factory = { c ->
                PreviewView(c).also { pv ->
                    val future = ProcessCameraProvider.getInstance(c)
                    future.addListener({
                        runCatching {
                            val provider = future.get()
                            val preview = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
                            provider.unbindAll()
                            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                        }
                    }, ContextCompat.getMainExecutor(c))
                }
            }, modifier = Modifier.fillMaxSize(), onRelease = { pv ->
                // Leaving the page lets the camera go: it was bound to the host screen's lifecycle,
                // which outlives this page.
                val future = ProcessCameraProvider.getInstance(pv.context)
                future.addListener({ runCatching { future.get().unbindAll() } }, ContextCompat.getMainExecutor(pv.context))
            })
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.camera_needed), color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(40.dp))
            }
        }

        // The Kaaba, placed by the compass when it is within the camera's field of view;
        // moves towards the horizon as the phone is tilted up.
        val centered = state.relativeQibla
        val ok = state.aligned
        // Field of view is assumed to be 62° along the screen's height and scaled by aspect ratio
        // for the width: a 400×800 dp portrait screen gives 0.5 × 62 = 31° horizontally.
        val horizontalFov = (screenW / screenH) * 62f
        // The marker is shown up to 6° beyond the half-width of the view (±21.5° in the 31°
        // example); past that, a turn arrow is shown instead.
        val inFront = abs(centered) < horizontalFov / 2 + 6
        if (inFront) {
            // Pinhole projection: the offset is proportional to tan(angle) / tan(half field of
            // view), so the edge of the view maps to the screen edge. At 10° with a 15.5°
            // half-width, 0.176 / 0.277 ≈ 0.64 of 200 dp ≈ 127 dp right. In the 6° margin the
            // ratio exceeds 1 and the clamp holds the marker 44 dp in from the edge.
            val x = (screenW / 2.dp) * (tan(Math.toRadians(centered.toDouble())) / tan(Math.toRadians((horizontalFov / 2).toDouble()))).toFloat()
            // The two minus signs cancel, so the offset is (H/2)·tan(elevation)/tan(31°), with 31°
            // being half of the assumed 62° vertical view. A positive cameraElevation moves the
            // marker down the screen, and the result is clamped to ±36% of the height.
            val y = (-(screenH / 2.dp)) * (tan(Math.toRadians(-state.cameraElevation.toDouble())) / tan(Math.toRadians(31.0))).toFloat()
            val place = Modifier.align(Alignment.Center).offset(
                x = x.dp.coerceIn(-(screenW / 2 - 44.dp), screenW / 2 - 44.dp),
                y = y.dp.coerceIn(-(screenH * 0.36f), screenH * 0.36f),
            )
            // Counter-rotating by roll keeps the marker upright relative to the horizon while the
            // phone is tilted sideways.
            Box(place.graphicsLayer { rotationZ = -state.roll }, contentAlignment = Alignment.TopStart) { ARKaaba(ok) }
        } else {
            // Positive relativeQibla means the Qibla lies clockwise from where the phone points,
            // so the arrow says turn right.
            val right = centered > 0
            Column(Modifier.align(if (right) Alignment.CenterEnd else Alignment.CenterStart).padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(if (right) Icons.AutoMirrored.Filled.ArrowForward else Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(54.dp), tint = goldHi)
                Text(stringResource(if (right) R.string.turn_right else R.string.turn_left), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Title + bearing
        Column(Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 18.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.ar_qibla), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${state.bearing.roundToInt()}° " + stringResource(R.string.from_north), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
        // The calibration pill shows only while the state flags needsCalibration.
        if (state.needsCalibration) Box(Modifier.align(Alignment.TopCenter).padding(top = 70.dp).background(Color(0xFFE08A1E), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 8.dp)) { Text(stringResource(R.string.calibrate), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        Box(Modifier.align(Alignment.TopEnd).padding(12.dp).graphicsLayer { scaleX = tPulse; scaleY = tPulse }.size(44.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).border(2.dp, goldHi, CircleShape).clickable { onClose() }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Close, contentDescription = "Close", modifier = Modifier.size(22.dp), tint = Color.White) }
        // Instruction
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 8.dp)) {
            // Until the state reports a heading, the bottom pill shows a calibrating message
            // instead of the panning hint.
            Text(stringResource(if (!state.hasHeading) R.string.calibrating else R.string.pan_centre), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The Kaaba photo shown over the camera view, on a gold needle with a gold glow
 *  behind it; the glow brightens and a "Facing Qibla" caption appears when aligned. */
@Composable
private fun ARKaaba(aligned: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The Kaaba, from a bundled photograph.
        Box(contentAlignment = Alignment.Center) {
            // soft gold glow behind, brighter when facing Makkah
            Box(
                Modifier.size(190.dp).background(
                    Brush.radialGradient(listOf(gold.copy(alpha = if (aligned) 0.7f else 0.4f), Color.Transparent)),
                    CircleShape,
                ),
            )
            Image(
                painter = painterResource(R.drawable.kaaba_real),
                contentDescription = "Kaaba",
                modifier = Modifier.size(152.dp),
            )
        }
        // pin / needle to the ground
        Box(
            Modifier.width(8.dp).height(72.dp).background(
                Brush.verticalGradient(listOf(goldHi.copy(alpha = 0.9f), gold.copy(alpha = 0f))),
            ),
        )
        // The caption text and its colour switch together, so the accent colour appears only
        // alongside the aligned message.
        Text(
            stringResource(if (aligned) R.string.facing_qibla else R.string.kaaba),
            color = if (aligned) accent else Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

/** Satellite compass: the satellite imagery rotates with the heading, a gold line runs
 *  along the Qibla bearing to a Kaaba marker, and a button opens the camera AR view. */
@Composable
fun QiblaCompassPage(state: QiblaState, onClose: () -> Unit) {
    val aligned = state.aligned
    val ring = if (aligned) goldHi else gold
    // showAR is local to this page, so the AR dialog closes whenever this page leaves composition;
    // both the dialog's dismiss request and the AR page's own close action clear it.
    var showAR by remember { mutableStateOf(false) }
    // The camera AR view opens in a full-width dialog over the compass.
    if (showAR) Dialog(onDismissRequest = { showAR = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        QiblaARPage(state = state, onClose = { showAR = false })
    }

    val infinite = rememberInfiniteTransition(label = "throb")
    // Scale pulses from 1 to 1.14 and back every 800 ms, applied to the close button.
    val pulse by infinite.animateFloat(1f, 1.14f, infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse), "x")
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
            // Swipe down to close
            var drag = 0f
            var fired = false
            detectVerticalDragGestures(
                onDragStart = { drag = 0f; fired = false },
                onDragEnd = { drag = 0f },
            ) { _, dy ->
                drag += dy
                if (drag > 180f && !fired) { fired = true; onClose() }
            }
        }
    ) {
        // Esri satellite imagery, zoomed in and rotated against the heading.
        state.satellite?.let {
            // Rotating by -heading turns the map against the phone, keeping its north on true
            // north; the 1.7× scale zooms in about the centre, and Crop fills the whole screen
            // before scaling.
            Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize()
                .graphicsLayer { rotationZ = -state.heading; scaleX = 1.7f; scaleY = 1.7f }, contentScale = ContentScale.Crop)
        } ?: Box(Modifier.fillMaxSize().background(mid)) // loading / offline
        // vignette so the overlays pop
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(0.6f), Color.Transparent, Color.Transparent, Color.Black.copy(0.78f)))))

        // Qibla bearing line + Kaaba marker.
        val rad = Math.toRadians(state.relativeQibla.toDouble())
        // Screen-space unit vector with y pointing down: 0° gives (0, -1), straight up, and 90°
        // gives (1, 0), to the right.
        val ux = sin(rad).toFloat(); val uy = -cos(rad).toFloat() // screen-space along the bearing
        val pad = 66.dp
        // pathLen is how far along the bearing the marker can go before entering a 66 dp margin at
        // a side or at the top or bottom. On a 400×800 dp screen at 45° it is min(134 / 0.707, 334
        // / 0.707) ≈ 190 dp. A zero component is replaced by a huge value so that axis never
        // limits the result.
        val pathLen = minOf(
            // stop well before the screen edge so the marker + line never clip
            if (ux == 0f) 100000.dp else (maxWidth / 2 - pad) / abs(ux),
            if (uy == 0f) 100000.dp else (maxHeight / 2 - pad) / abs(uy),
        )
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2; val cy = size.height / 2
            val gap = 66.dp.toPx()
            // The same limit as pathLen in pixels, with the same 66 dp gap, so the line ends
            // exactly where the centred marker column is placed.
            val half = min(if (ux == 0f) Float.MAX_VALUE else (cx - gap) / abs(ux), if (uy == 0f) Float.MAX_VALUE else (cy - gap) / abs(uy))
            drawLine(ring, Offset(cx, cy), Offset(cx + ux * half, cy + uy * half), strokeWidth = 6.dp.toPx(), cap = StrokeCap.Round)
        }
        // Kaaba marker at the end of the bearing line.
        Column(
            Modifier.align(Alignment.Center).offset(x = ux * pathLen, y = uy * pathLen),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            KaabaCube(Modifier.size(width = 32.dp, height = 36.dp))
            Text(stringResource(R.string.qibla), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // Your position
        Canvas(Modifier.fillMaxSize()) {
            // A white dot with a gold outline marks the user's position at the screen centre,
            // where the bearing line starts.
            drawCircle(Color.White, radius = 8.dp.toPx(), center = center)
            drawCircle(gold, radius = 8.dp.toPx(), center = center, style = Stroke(3.dp.toPx()))
        }

        // Title / status
        Column(Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 18.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.qibla_direction), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("${state.bearing.roundToInt()}° " + stringResource(R.string.from_north), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
        Box(Modifier.align(Alignment.TopEnd).padding(12.dp).graphicsLayer { scaleX = pulse; scaleY = pulse }.size(44.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape).border(2.dp, goldHi, CircleShape).clickable { onClose() }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Close, contentDescription = "Close", modifier = Modifier.size(22.dp), tint = Color.White) }
        // Open the camera AR view.
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 86.dp).background(goldHi, RoundedCornerShape(50))
                .clickable { showAR = true }.padding(horizontal = 22.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.CameraAlt, null, Modifier.size(20.dp), tint = deep)
            Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.ar_view), color = deep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Instruction pill
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50)).padding(horizontal = 14.dp, vertical = 8.dp)) {
            // Aligned takes priority over calibrating, so the facing message shows even while no
            // heading has been reported yet; otherwise the user is told to turn until the line
            // points up.
            val msg = when { aligned -> stringResource(R.string.facing_qibla); !state.hasHeading -> stringResource(R.string.calibrating); else -> stringResource(R.string.turn_until_up) }
            Text(msg, color = if (aligned) accent else Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
