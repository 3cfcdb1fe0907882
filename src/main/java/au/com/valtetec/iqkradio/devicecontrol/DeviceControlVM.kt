package au.com.valtetec.iqkradio.devicecontrol

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Find the QK Radio box on the LAN and control it.
 *
 * • Discovers it via mDNS ("_valtetec._tcp"). [useManual] lets a user type an address if discovery fails.
 * • Polls GET /status every 2 s — that poll is both the source of the shown state and the connection heartbeat.
 * • Talks only the box's own HTTP API (POST /volume etc.).
 * • Connection is driven by polling; mDNS just supplies the base URL.
 */
class DeviceControlVM(private val context: Context) {

    enum class Conn { Searching, Connected, Offline, Manual }
    /** A smart-bulb colour. [isOff] when all channels are 0. */
    data class Led(val r: Int, val g: Int, val b: Int) { val isOff get() = r == 0 && g == 0 && b == 0 }

    /** Daily stop-playback time plus play-at-Fajr and night display. */
    data class Sched(val stopEnabled: Boolean, val stopAt: String, val startAtFajr: Boolean, val nightDisplay: Boolean = false)
    data class PrayerInfo(val current: String, val next: String)

    /** One /status reading. [led]/[schedule]/[prayer] are null when the response doesn't include them. */
    data class Status(val volume: Int, val muted: Boolean, val playing: Boolean, val reconnects: Int,
                      val led: Led? = null, val schedule: Sched? = null, val prayer: PrayerInfo? = null)

    var conn: Conn by mutableStateOf(Conn.Searching); private set
    /** Latest status from the box — volume, mute, playing, reconnects; null until we have one. */
    var status: Status? by mutableStateOf(null); private set
    /** The discovered/entered base URL, e.g. "http://host:port"; null while not connected. */
    private var baseUrl: String? = null
    /**
     * SupervisorJob keeps one failed request from cancelling the poll loop or other requests.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val nsd by lazy { context.getSystemService(Context.NSD_SERVICE) as NsdManager }
    private var pollJob: Job? = null
    private var searchTimeout: Job? = null
    private var discovering = false
    private var failCount = 0

    /** Start mDNS discovery + a manual fallback if nothing is found in ~6 s. */
    fun start() {
        conn = Conn.Searching
        // discovering is set only after the call returns, so stop() skips stopServiceDiscovery
        // when starting threw.
        try { nsd.discoverServices("_valtetec._tcp.", NsdManager.PROTOCOL_DNS_SD, newDiscoveryListener().also { discoveryListener = it }); discovering = true }
        catch (_: Exception) { conn = Conn.Manual }          // discovery could not be started
        searchTimeout?.cancel()
        // This only switches to Manual while no base URL is set. Discovery keeps running, so a
        // late resolve still connects.
        searchTimeout = scope.launch { delay(6000); if (baseUrl == null) conn = Conn.Manual }
    }

    /** Stop polling, the search timeout and discovery. */
    fun stop() {
        pollJob?.cancel(); pollJob = null
        searchTimeout?.cancel()
        if (discovering) runCatching { nsd.stopServiceDiscovery(discoveryListener) }
        discovering = false
    }

    /** Forget the current box and status, then search again. */
    fun retry() {
        // Clear the URL before start(), so the new search timeout sees null and can fall back to
        // Manual.
        baseUrl = null
        status = null
        failCount = 0
        // Discovery is stopped first. A stop completes later, so its listener stays registered
        // until then and start() registers a new one.
        stop()
        start()
    }

    /** POST /forget-wifi to the box; reports the result to [onDone]. */
    fun forgetWiFi(onDone: (Boolean) -> Unit) = scope.launch {
        val ok = withContext(Dispatchers.IO) {
            // With no base URL the result is false and the connection state is left unchanged.
            val base = baseUrl ?: return@withContext false
            try {
                val conn = (URL("$base/forget-wifi").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 3000; readTimeout = 3000
                    doOutput = true; outputStream.use { it.write(ByteArray(0)) }
                }
                (conn.responseCode in 200..299).also { conn.disconnect() }
            } catch (e: Exception) { true }    // a request that fails with an exception still counts as success
        }
        // On success stop polling and mark the box offline. On failure leave the connection as-is.
        if (ok) { pollJob?.cancel(); pollJob = null; baseUrl = null; conn = Conn.Offline }
        onDone(ok)
    }

    /** Connect to a user-entered [host]; "http://" is prepended when missing. */
    fun useManual(host: String) {
        val t = host.trim(); if (t.isEmpty()) return
        searchTimeout?.cancel()
        scope.launch { setBase(if (t.startsWith("http")) t else "http://$t") }
    }

    private fun setBase(url: String) {
        baseUrl = url
        failCount = 0
        // Connected is shown before the first poll has succeeded; three failed polls turn it to
        // Offline.
        if (conn != Conn.Connected) { conn = Conn.Connected }
        startPolling()
    }

    private fun startPolling() {
        // setBase can be reached from both mDNS and manual entry; cancelling keeps a single poll
        // loop.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                val s = http("/status", "GET", null)
                // Any good poll resets the failure count and lifts the box back out of Offline.
                if (s != null) { status = s; failCount = 0; if (conn != Conn.Connected) conn = Conn.Connected }
                else {
                    // three failed polls in a row mark the box offline
                    failCount++; if (failCount >= 3) conn = Conn.Offline
                }
                delay(2000)
            }
        }
    }

    /** Set the volume (0-100); returns the POST [Job] so a caller can await the confirmed status. */
    fun setVolume(level: Int): Job = scope.launch {
        // Out-of-range levels are clamped, e.g. 150 is sent as 100 and -5 as 0.
        val body = JSONObject().put("level", level.coerceIn(0, 100)).toString()
        // On failure the previous status is kept; nothing is rolled back.
        val s = http("/volume", "POST", body); if (s != null) status = s    // reflect the confirmed state
    }

    /** Set the smart-bulb colour (0-255 per channel): `POST /led` `{r,g,b}`. */
    fun setLed(r: Int, g: Int, b: Int) {
        // Each channel is clamped, e.g. 300 becomes 255 and -1 becomes 0.
        val rr = r.coerceIn(0, 255); val gg = g.coerceIn(0, 255); val bb = b.coerceIn(0, 255)
        // With no status yet, the optimistic copy stays null and the colour only appears once the
        // reply arrives.
        status = status?.copy(led = Led(rr, gg, bb))    // optimistic
        scope.launch {
            val body = JSONObject().put("r", rr).put("g", gg).put("b", bb).toString()
            val s = http("/led", "POST", body); if (s != null) status = s
        }
    }

    /** Daily stop time, play-at-Fajr and night display: `POST /schedule` body `{stop_enabled, stop_at, start_at_fajr, night_display}`. */
    fun setSchedule(stopEnabled: Boolean, stopAt: String, startAtFajr: Boolean, nightDisplay: Boolean) {
        status = status?.copy(schedule = Sched(stopEnabled, stopAt, startAtFajr, nightDisplay))   // optimistic
        scope.launch {
            val body = JSONObject()
                .put("stop_enabled", stopEnabled).put("stop_at", stopAt)
                .put("start_at_fajr", startAtFajr).put("night_display", nightDisplay).toString()
            val s = http("/schedule", "POST", body); if (s != null) status = s
        }
    }

    fun toggleMute() {                                           // POST /mute
        // A missing status counts as unmuted, so the first toggle sends muted=true.
        val next = !(status?.muted ?: false)
        status = status?.copy(muted = next)              // optimistic
        scope.launch {
            val s = http("/mute", "POST", JSONObject().put("muted", next).toString())
            // On failure, flip back to the value held before the toggle.
            if (s != null) status = s else status = status?.copy(muted = !next)   // revert
        }
    }

    // ---- networking ----
    private suspend fun http(path: String, method: String, body: String?): Status? =
        withContext(Dispatchers.IO) {
            val base = baseUrl ?: return@withContext null
            try {
                val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 3000; readTimeout = 3000
                    if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toByteArray()) } }
                }
                // A non-2xx reply gives null, and so does a 2xx body without "volume". The poll
                // counts both as failures.
                try { if (conn.responseCode in 200..299) parse(conn.inputStream.bufferedReader().use { it.readText() }) else null }
                finally { conn.disconnect() }
            } catch (e: Exception) { null }
        }

    private fun parse(text: String): Status? = try {
        val j = JSONObject(text)
        // The "volume" key is what marks a body as a status reply.
        if (j.has("volume")) {
            val led = j.optJSONObject("led")?.let {
                Led(it.optInt("r"), it.optInt("g"), it.optInt("b"))
            }
            val sch = j.optJSONObject("schedule")?.let {
                Sched(
                    it.optBoolean("stop_enabled"),
                    it.optString("stop_at", "23:00"),
                    it.optBoolean("start_at_fajr"),
                    it.optBoolean("night_display", false)
                )
            }
            val pr = j.optJSONObject("prayer")?.let {
                PrayerInfo(it.optString("current", ""), it.optString("next", ""))
            }
            Status(
                volume = j.optInt("volume", 0),
                muted = j.optBoolean("muted", false),
                playing = j.optBoolean("playing", false),
                reconnects = j.optInt("reconnects", 0),
                led = led,
                schedule = sch,
                prayer = pr,
            )
        } else null
    } catch (e: Exception) { null }

    // ---- mDNS ----
    private lateinit var discoveryListener: NsdManager.DiscoveryListener
    private fun newDiscoveryListener() = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(s: String) {}
        override fun onStartDiscoveryFailed(s: String, c: Int) {}
        override fun onStopDiscoveryFailed(s: String, c: Int) {}
        override fun onDiscoveryStopped(s: String) {}
        override fun onServiceLost(s: NsdServiceInfo) {}
        override fun onServiceFound(s: NsdServiceInfo) {
            nsd.resolveService(s, object : NsdManager.ResolveListener {
                override fun onResolveFailed(r: NsdServiceInfo, c: Int) {}
                override fun onServiceResolved(r: NsdServiceInfo) {
                    // A service without a resolved host is ignored. If nothing else resolves, the
                    // search timeout still switches to Manual.
                    val host = r.host?.hostAddress ?: return
                    // A port of 0 or less falls back to 80.
                    val port = if (r.port > 0) r.port else 80
                    // Launching on the scope moves setBase onto the main dispatcher, where every
                    // other write to baseUrl, conn and status in this class happens.
                    scope.launch { setBase("http://$host:$port") }
                }
            })
        }
    }
}
