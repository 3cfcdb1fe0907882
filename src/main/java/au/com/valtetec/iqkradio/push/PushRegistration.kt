package au.com.valtetec.iqkradio.push

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Registers an FCM device token, together with the device's ANDROID_ID, with the server.
 * The request runs on a background thread and failures are ignored.
 */
object PushRegistration {
    private const val ENDPOINT = "https://harborfm.example/register_device.php"

    fun register(ctx: Context, token: String) {
        if (token.isBlank()) return
        // If ANDROID_ID can't be read, an empty device_id is sent rather than skipping
        // registration.
        val deviceId = runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull().orEmpty()
        // HTTP can't run on the calling thread. runCatching swallows every failure, so a failed
        // registration is not retried here.
        Thread {
            runCatching {
                val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Both values are URL-encoded so characters such as & or = can't break the form
                // body.
                val body = "platform=android" +
                    "&token=" + URLEncoder.encode(token, "UTF-8") +
                    "&device_id=" + URLEncoder.encode(deviceId, "UTF-8")
                try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    conn.inputStream.use { it.readBytes() }  // drain so the connection completes cleanly
                } finally { conn.disconnect() }  // also after an error status or a failed write
            }
        }.start()
    }
}
