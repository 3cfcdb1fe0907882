package au.com.valtetec.iqkradio

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import au.com.valtetec.iqkradio.audio.RadioService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's part that Robolectric leaves to the test: binding the radio service, and time passing. */
object AppHost {
    val app: QKApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Creates RadioService and registers its binder for the intent Media3 binds with, so that a
     * MediaController (MainActivity's onStart) connects. Destroy it after the test: Media3 keeps
     * session ids in a static map.
     */
    fun bindRadioService(): ServiceController<RadioService> {
        val service = Robolectric.buildService(RadioService::class.java).create()
        val intent = Intent("androidx.media3.session.MediaSessionService").setClassName(app, RadioService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, RadioService::class.java), service.get().onBind(intent))
        return service
    }

    /** Runs the main looper in small steps, with real time passing for background threads, until [done]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Robolectric's codec list is empty: a pass-through decoder for the PCM of the WAV stream. */
    fun addRawAudioDecoder() {
        val raw = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("raw.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build())
        ShadowMediaCodec.addDecoder("raw.decoder", ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
    }
}
