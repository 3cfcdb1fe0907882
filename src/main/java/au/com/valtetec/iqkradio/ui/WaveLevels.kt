/*
 * Downloads a 24-hour window of timestamped RMS readings as JSON and publishes them through a
 * StateFlow as a list of (epoch millis, level) pairs. refreshIfStale checks lastFetch, launches
 * the download on the IO dispatcher in the caller's scope and replaces the whole list on success.
 * fetchWithRetry does the blocking HTTP work. lastFetch and the flow are shared by every caller in
 * the process.
 */
package au.com.valtetec.iqkradio.ui

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** App-level cache of the dashboard's RMS level curve, refreshed in the background at most
 *  every 2 minutes. On a fetch error the last values stay and the next call retries.
 *  Values normalised to 0..1 on the -55..-12 dB span. */
object WaveLevels {
    private const val LEVELS_URL = "https://dashboard.station.example/api/icecast/audio-window?hours=24"
    private val _buckets = MutableStateFlow<List<Pair<Long, Float>>>(emptyList())
    val buckets: StateFlow<List<Pair<Long, Float>>> = _buckets
    @Volatile private var lastFetch = 0L

    fun refreshIfStale(scope: CoroutineScope) {
        val now = System.currentTimeMillis()
        // lastFetch is stamped before the launch, so calls made while a fetch is still running are
        // turned away instead of starting a second one.
        if (now - lastFetch < 120_000) return
        lastFetch = now
        scope.launch(Dispatchers.IO) {
            try {
                val text = fetchWithRetry(LEVELS_URL, 3)
                val arr = JSONObject(text).getJSONArray("levels")
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val out = ArrayList<Pair<Long, Float>>(arr.length())
                var i = 0
                while (i < arr.length()) {
                    val o = arr.getJSONObject(i)
                    val t = fmt.parse(o.getString("t"))?.time
                    // For example, rms -33.5 gives (-33.5+55)/43 = 0.5; any value below -55 clamps
                    // to 0, and any value above -12 clamps to 1.
                    if (t != null) out.add(t to ((o.getDouble("rms") + 55.0) / 43.0).coerceIn(0.0, 1.0).toFloat())
                    i++
                }
                _buckets.value = out
                Log.i("WaveLevels", "loaded ${out.size} buckets; last t=${out.lastOrNull()?.first} now=${System.currentTimeMillis()}")
            } catch (e: Throwable) {
                lastFetch = 0L // allow a retry on the next call
                Log.e("WaveLevels", "fetch failed", e)
            }
        }
    }

    private fun fetchWithRetry(url: String, tries: Int): String {
        var last: Exception? = null
        repeat(tries) { attempt ->
            try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
                }
                // This return exits fetchWithRetry from inside the inline repeat; disconnect runs
                // whether the read succeeds or throws.
                try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
            } catch (e: Exception) { last = e }
            // Waits 700, 1400 and then 2100 ms, including after the final failure, before the last
            // exception is rethrown.
            Thread.sleep(700L * (attempt + 1))
        }
        throw (last ?: IOException("fetch failed"))
    }
}
