/*
 * Runs as a WorkManager job that polls the announcement endpoint: doWork fetches and parses the
 * JSON reply, then passes its fields to the shared display path.
 */
package au.com.valtetec.iqkradio.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the latest announcement from the server and hands it to
 * [PushNotifications.showIfNew], which skips ids that were already shown.
 * A failed fetch asks WorkManager to retry.
 */
class AnnouncementWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Any exception from fetch, such as a timeout, an error status or malformed JSON, becomes
        // null and then a retry, so nothing is shown for that run.
        val json = runCatching { fetch() }.getOrNull() ?: return Result.retry()
        // A missing id defaults to 0, which showIfNew treats as untagged and shows on every poll
        // that returns a nonblank title.
        val id = json.optInt("id", 0)
        val title = json.optString("title", "")
        val body = json.optString("body", "")
        PushNotifications.showIfNew(applicationContext, id, title, body)
        return Result.success()
    }

    private fun fetch(): JSONObject {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // The stream is closed by use even when parsing throws.
        connection.inputStream.use { stream ->
            return JSONObject(stream.bufferedReader().readText())
        }
    }

    companion object {
        const val WORK_NAME = "announcement_poll"
        const val ENDPOINT = "https://harborfm.example/announcement.php"
        private const val PREFS = "push"
        private const val KEY_LAST = "lastAnnouncementId"
    }
}
