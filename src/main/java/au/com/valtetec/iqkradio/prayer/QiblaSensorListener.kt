/*
 * Supplies a remembered listener that turns each rotation-vector reading into compass heading,
 * pitch and roll on a shared QiblaState, plus a disposable-effect helper that starts the listener
 * at game rate and stops it when the effect leaves composition. The first reading sets heading
 * directly; later readings are smoothed.
 */
package au.com.valtetec.iqkradio.prayer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember

// ── Sensor listener ──────────────────────────────────────────────────────────

@Composable
fun rememberQiblaSensorListener(state: QiblaState): SensorEventListener {
    // With no keys, remember keeps one listener across recompositions, so it always writes to the
    // first state passed in.
    return remember {
        object : SensorEventListener {
            val r = FloatArray(9)
            val ori = FloatArray(3)

            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
                SensorManager.getRotationMatrixFromVector(r, event.values)
                SensorManager.getOrientation(r, ori)

                // ori[0] = azimuth (radians, -π..π)
                // ori[1] = pitch   (radians; phone held upright = -π/2)
                // ori[2] = roll    (radians)
                var deg = Math.toDegrees(ori[0].toDouble()).toFloat()
                // Maps azimuth into 0..360, e.g. -30° becomes 330°.
                if (deg < 0f) deg += 360f
                val pitchDeg = Math.toDegrees(ori[1].toDouble()).toFloat()
                val rollDeg = Math.toDegrees(ori[2].toDouble()).toFloat()
                // hasHeading is set only below, so just the first reading skips smoothing.
                if (state.hasHeading) state.smoothHeadingTo(deg) else state.heading = deg
                // light smoothing on tilt so the readouts don't jitter
                state.pitch += (pitchDeg - state.pitch) * 0.18f
                state.roll += (rollDeg - state.roll) * 0.18f
                state.hasHeading = true
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR ||
                    sensor?.type == Sensor.TYPE_MAGNETIC_FIELD
                ) {
                    // Any other sensor type leaves the flag unchanged.
                    state.needsCalibration = accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                }
            }
        }
    }
}

fun DisposableEffectScope.QiblaSensorDisposable(
    sensorManager: SensorManager,
    listener: SensorEventListener,
    sensor: Sensor,
): DisposableEffectResult {
    sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
    return onDispose { sensorManager.unregisterListener(listener) }
}
