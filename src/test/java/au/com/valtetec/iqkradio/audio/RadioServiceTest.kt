/*
 * Drives RadioService directly through onStartCommand and watches the result through a
 * MediaBrowser bound to it. The tests cover play/pause toggling, the browse tree and rewinding.
 * Before each test, the StubServers process is started, the raw PCM decoder is added so the player
 * can decode the stream, and the service is bound; the browser then connects over that binder.
 * After each test, the browser is released before the service is destroyed.
 */
package au.com.valtetec.iqkradio.audio

import android.content.ComponentName
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.ext.junit.runners.AndroidJUnit4
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.StubServers
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class RadioServiceTest {
    private lateinit var radio: ServiceController<RadioService>
    private lateinit var browser: MediaBrowser

    @Before fun connect() {
        StubServers.start()
        AppHost.addRawAudioDecoder()
        radio = AppHost.bindRadioService()
        val app = AppHost.app
        browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, RadioService::class.java))).buildAsync().await()
    }

    @After fun destroy() { browser.release(); radio.destroy() }

    /**
     * The future completes only as the main looper runs, so the wait idles the looper first. get
     * then returns the value, or throws whatever the future failed with.
     */
    private fun <T> ListenableFuture<T>.await(): T { AppHost.idleUntil { isDone }; return get() }

    /**
     * Every intent carries the rewind extra, which is 0 when no value is given.
     */
    private fun send(action: String, seconds: Int = 0) =
        radio.get().onStartCommand(Intent(action).putExtra(RadioService.EXTRA_REWIND_SECONDS, seconds), 0, 0)

    /**
     * True only when the live item is playing, not a rewind segment.
     */
    private fun live() = browser.currentMediaItem?.mediaId == "live" && browser.isPlaying

    @Test
    fun toggleIntentPlaysAndPauses() {
        send(RadioService.ACTION_TOGGLE)
        assertTrue(AppHost.idleUntil { browser.isPlaying })
        send(RadioService.ACTION_TOGGLE)
        assertTrue(AppHost.idleUntil { !browser.isPlaying })
    }

    @Test
    fun browseTreeLeadsToTheLiveStream() {
        val root = browser.getLibraryRoot(null).await().value!!
        // The root has exactly one child, the live item, and the next line shows that item is a
        // leaf.
        assertEquals(listOf("live"), browser.getChildren(root.mediaId, 0, 10, null).await().value!!.map { it.mediaId })
        assertTrue(browser.getChildren("live", 0, 10, null).await().value!!.isEmpty())
        assertEquals("QK Radio — Live", browser.getItem("live").await().value!!.mediaMetadata.title)
        // A car head unit asks for the item by id only; the service gives it its stream.
        browser.setMediaItem(MediaItem.Builder().setMediaId("live").build())
        // localConfiguration is null until the service supplies the stream. A null reads as the
        // string "null", which keeps the wait going.
        assertTrue(AppHost.idleUntil { browser.currentMediaItem?.localConfiguration?.uri.toString() == RadioService.STREAM_URL })
    }

    @Test
    fun rewindFallsBackToLiveAndDropsStalePlans() {
        // Each time the playlist itself is replaced, the new queue's length is appended; other
        // timeline changes are ignored.
        val queued = mutableListOf<Int>() // size of each queue the player was given
        browser.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) queued += timeline.windowCount
            }
        })
        // A newer request makes the one in flight stale: only the 10-minute plan is queued.
        send(RadioService.ACTION_REWIND, 90)
        send(RadioService.ACTION_REWIND, 600)
        assertTrue(AppHost.idleUntil { browser.mediaItemCount >= 10 && browser.isPlaying })
        // A single entry equal to the final count shows that the 90-second plan never reached the
        // player.
        assertEquals(listOf(browser.mediaItemCount), queued)
        // The server says the offset is live.
        send(RadioService.ACTION_REWIND, 10)
        assertTrue(AppHost.idleUntil { live() })
        // The server refuses the plan (beyond its 24 h archive).
        send(RadioService.ACTION_REWIND, 600)
        assertTrue(AppHost.idleUntil { browser.mediaItemCount >= 10 })
        send(RadioService.ACTION_REWIND, 100_000)
        assertTrue(AppHost.idleUntil { live() })
        // The end of the chain (segments carry no media id).
        send(RadioService.ACTION_REWIND, 30)
        // An empty media id means a rewind segment, not the live item, is playing.
        assertTrue(AppHost.idleUntil { browser.currentMediaItem?.mediaId == "" && browser.isPlaying })
        // Seeking 60 s into the last segment lets playback run off the end of the chain, after
        // which the service must go back to live.
        browser.seekTo(browser.mediaItemCount - 1, 60_000)
        assertTrue(AppHost.idleUntil { live() })
    }
}
