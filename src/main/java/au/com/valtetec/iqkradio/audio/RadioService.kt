/*
 * Runs a Media3 library session around one ExoPlayer that plays a live radio stream. A player
 * listener ties AudioLevel, the home-screen widget and the prayer countdown to whether audio is
 * playing. onStartCommand handles play/pause toggles and rewind requests. setRewind fetches a
 * segment plan on a background thread and swaps the player onto those segments on the main thread.
 * rewindSeconds acts as a generation marker that drops stale replies, and goLive restores the live
 * item. The browse tree is a root folder with the live station as its only child.
 */
package au.com.valtetec.iqkradio.audio

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import au.com.valtetec.iqkradio.prayer.CountdownAlarm
import au.com.valtetec.iqkradio.widget.WidgetState
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors

/**
 * Background playback service exposing a Media3 MediaLibraryService.
 */
class RadioService : MediaLibraryService() {

    /**
     * Built in onCreate and nulled in onDestroy; player access goes through it, so later calls
     * become no-ops.
     */
    private var session: MediaLibrarySession? = null
    /**
     * Moves player work from the io thread back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so plan fetches run one at a time in request order; shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Rewind/timeshift: seconds behind live; 0 = live.
    // Drives server segment selection in setRewind().
    @Volatile private var rewindSeconds = 0
    // While true, auto-return to live when playback ends.
    private var timeshiftMode = false

    override fun onCreate() {
        super.onCreate()

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Falls back to "1.0" if versionName is null or the lookup throws; the value only feeds
        // the user agent.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) { "1.0" }
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("ValteTec/$version (Android)")

        val player = ExoPlayer.Builder(this)
            // Use the HTTP factory (with the app's user agent) for all media requests.
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .setAudioAttributes(audioAttrs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)  // pause on headphone unplug
            .build()
            .apply {
                // The player starts prepared on the live item but paused until a controller or
                // toggle plays it.
                setMediaItem(liveItem())
                prepare()
                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Drive the audio level off the play session,
                        // and only while actually playing.
                        if (isPlaying) {
                            // Id 0 means no audio session exists yet; onAudioSessionIdChanged
                            // attaches once a real id arrives.
                            val sid = this@apply.audioSessionId
                            if (sid != 0) AudioLevel.attach(sid)
                        } else {
                            AudioLevel.detach()
                        }
                        // Mirror playback state to the home-screen widget and
                        // reschedule the prayer countdown.
                        WidgetState.setPlaying(this@RadioService, isPlaying)
                        // Rescheduled only on starting playback, not on pause.
                        if (isPlaying) CountdownAlarm.rescheduleFromCache(this@RadioService)
                    }
                    override fun onAudioSessionIdChanged(audioSessionId: Int) {
                        // Reattaches to the new session; attach releases the previous Visualizer
                        // itself.
                        if (audioSessionId != 0) AudioLevel.attach(audioSessionId)
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // Rewind chain exhausted: snap back to live.
                        if (state == Player.STATE_ENDED && timeshiftMode) goLive()
                    }
                })
            }

        // LibraryCallback below serves browsing and resolves added items.
        session = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()
    }

    /**
     * Every controller gets the same session, or null after destruction.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    private fun liveItem(): MediaItem = MediaItem.Builder()
        .setMediaId(MEDIA_ID_LIVE)
        .setUri(STREAM_URL)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("QK Radio — Live")
                .setArtist("iValtetec · Sydney")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .build()
        )
        .build()

    // `seconds` = how far behind live the user wants to be (0 = live).
    // Fetches the segment plan from the server and plays it concatenated.
    // If the server replies {live:true}, the user is placed at the live edge.
    private fun setRewind(seconds: Int) {
        // Set before fetching, so a later call overwrites it and makes this request stale;
        // volatile because the io thread reads it.
        rewindSeconds = seconds
        // Zero and negative values both mean live.
        if (seconds < 1) {
            goLive()
            return
        }
        io.execute {
            try {
                // Network and HTTP failures throw into the catch below, which falls back to live.
                val body = URL("https://radio-stream.example/timeshift.php?back=$seconds").readText()
                // Stale check: a newer tap already changed the target.
                if (rewindSeconds != seconds) return@execute
                // Malformed JSON also lands in the catch.
                val json = JSONObject(body)
                // The server reports this offset is at the live side: go live.
                if (json.optBoolean("live", false)) {
                    mainHandler.post { goLive() }
                    return@execute
                }
                val segs = json.optJSONArray("segments")
                // Converts seconds to milliseconds, e.g. 45 becomes 45000; a missing field starts
                // at 0.
                val offsetMs = json.optInt("offsetSeconds", 0) * 1000L
                val items = mutableListOf<MediaItem>()
                // A missing segments array leaves the list empty, which is treated as live below.
                if (segs != null) for (i in 0 until segs.length()) {
                    items += MediaItem.fromUri(segs.getString(i))
                }
                mainHandler.post {
                    // Checked again because another request may arrive between posting and
                    // running.
                    if (rewindSeconds != seconds) return@post
                    val player = session?.player ?: return@post
                    if (items.isEmpty()) {
                        goLive()
                        return@post
                    }
                    // Set before loading, so STATE_ENDED after the last segment returns to live.
                    timeshiftMode = true
                    // Start at the offset inside the first (index 0) segment.
                    player.setMediaItems(items, /* startIndex = */ 0, /* startPositionMs = */ offsetMs)
                    player.prepare()
                    player.play()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    // A failure for a superseded request is ignored.
                    if (rewindSeconds == seconds) goLive() // plan unavailable → live
                }
            }
        }
    }

    /** Snap back to the live stream (also the fallback when the segment plan
     *  is unavailable). */
    private fun goLive() {
        // Clearing rewindSeconds also makes any in-flight plan reply stale.
        timeshiftMode = false
        rewindSeconds = 0
        // Does nothing once the session is gone.
        session?.player?.apply {
            setMediaItem(liveItem())
            prepare()
            play()
        }
    }

    /**
     * A browsable folder that cannot be played itself.
     */
    private fun rootItem(): MediaItem = MediaItem.Builder()
        .setMediaId(MEDIA_ID_ROOT)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle("QK Radio")
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                .build()
        )
        .build()

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Only the root has children; any other parent gets an empty list, and paging is
            // ignored.
            val children =
                if (parentId == MEDIA_ID_ROOT) ImmutableList.of(liveItem())
                else ImmutableList.of()
            return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Any id other than live resolves to the root item.
            val item = if (mediaId == MEDIA_ID_LIVE) liveItem() else rootItem()
            return Futures.immediateFuture(LibraryResult.ofItem(item, null))
        }

        // Replace the live item with its playable form; other items pass through.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            // Controllers may send the live item with only its id set; it is swapped for the full
            // item carrying the stream URI.
            val resolved = mediaItems.map { item ->
                if (item.mediaId == MEDIA_ID_LIVE) liveItem() else item
            }
            return Futures.immediateFuture(resolved.toMutableList())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // prepare runs before play, so a player that has gone idle becomes ready again.
            ACTION_TOGGLE -> session?.player?.let { p ->
                if (p.isPlaying) p.pause() else { p.prepare(); p.play() }
            }
            // Rewind request: seconds behind live (0 = live).
            ACTION_REWIND -> setRewind(intent.getIntExtra(EXTRA_REWIND_SECONDS, 0))
        }
        // Remaining commands go to the base service.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Stops the level and widget first, then releases the player before its session; main-thread
     * posts that arrive afterwards find session null and do nothing.
     */
    override fun onDestroy() {
        AudioLevel.detach()
        WidgetState.setPlaying(this, false)
        session?.run {
            player.release()
            release()
        }
        session = null
        // Interrupts any fetch in progress and drops queued ones.
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Media ids matched in the library callbacks and in onAddMediaItems.
         */
        private const val MEDIA_ID_ROOT = "root"
        private const val MEDIA_ID_LIVE = "live"
        const val STREAM_URL = "https://radio-stream.example/live"
        const val ACTION_TOGGLE = "au.com.valtetec.TOGGLE"
        const val ACTION_REWIND = "au.com.valtetec.REWIND"
        const val EXTRA_REWIND_SECONDS = "rewind_seconds"
    }
}
