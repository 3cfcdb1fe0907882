/*
 * Computes a smoothed loudness value in 0..1 from an Android Visualizer's waveform captures and
 * publishes it through a StateFlow. attach builds one Visualizer for an audio session, and its
 * capture callback updates the level on each waveform frame. detach releases that Visualizer and
 * resets the level to zero. Only one Visualizer is held at a time.
 */
package au.com.valtetec.iqkradio.audio

import android.media.audiofx.Visualizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Derives a smoothed 0..1 audio level from the playing session's waveform
 * bytes (unsigned 0..255, 128 = centre). Exposed as a StateFlow.
 * Attach/detach tied to ExoPlayer's audio session id.
 */
object AudioLevel {
    /**
     * Written by the capture callback and by detach; callers only see it through the read-only
     * level.
     */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    private var visualizer: Visualizer? = null

    /**
     * Calls detach first, so any earlier Visualizer is released; if creation or setup throws,
     * runCatching swallows it, leaving visualizer null and the level at 0.
     */
    fun attach(sessionId: Int) {
        detach()
        runCatching {
            val vis = Visualizer(sessionId).apply {
                // Uses the smallest capture size the device supports.
                captureSize = Visualizer.getCaptureSizeRange()[0]
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(
                        v: Visualizer?, waveform: ByteArray?, samplingRate: Int,
                    ) {
                        if (waveform == null) return
                        var sum = 0.0
                        for (b in waveform) {
                            // Recentres the unsigned byte: 0x80 gives 0 (silence), 0xFF gives 127
                            // and 0x00 gives -128.
                            val s = (b.toInt() and 0xFF) - 128
                            sum += (s * s).toDouble()
                        }
                        // A full-scale square wave of ±128 gives rms 1.0; silence gives 0.
                        var rms = sqrt(sum / waveform.size) / 128.0       // 0..1 linear
                        // Perceptual (log) mapping: map dBFS (-50..-12) onto 0..1.
                        val db = 20.0 * log10(max(rms, 1e-5))
                        // Example: rms 0.1 gives -20 dB, so (−20+50)/38 ≈ 0.79; silence is clamped
                        // to 1e-5, giving -100 dB and a target of 0.
                        var target = (((db + 50.0) / 38.0).coerceIn(0.0, 1.0)).toFloat()
                        // Light smoothing, but snap upward instantly on peaks.
                        val smoothed = if (target > _level.value) target
                                       else _level.value * 0.85f + target * 0.15f
                        // Falling example: level 0.8 with target 0 becomes 0.68 on the next frame,
                        // decaying gradually rather than dropping at once.
                        _level.value = smoothed.coerceIn(0f, 1f)
                    }
                    // Unused, because the listener registration asks for waveform data only.
                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {}
                }, Visualizer.getMaxCaptureRate() / 2, true, false)
                enabled = true
            }
            visualizer = vis
        }
    }

    /**
     * Safe to call with no Visualizer attached; the level always resets to 0 so observers see
     * silence.
     */
    fun detach() {
        runCatching {
            visualizer?.enabled = false
            visualizer?.release()
        }
        visualizer = null
        _level.value = 0f
    }
}
