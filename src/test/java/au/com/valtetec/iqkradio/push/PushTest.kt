/*
 * Drives QKMessagingService and AnnouncementWorker directly, and reads what they post from
 * Robolectric's NotificationManager shadow. shown() clears all notifications, runs an action and
 * returns the title and text of the one notification left, so each check sees only what that
 * action posted. Token registration and announcements go over HTTPS to the servers StubServers
 * starts, so those tests start it first. The failure case swaps the default ProxySelector for a
 * local socket that drops connections, and restores it in finally so later tests keep the normal
 * route.
 */
package au.com.valtetec.iqkradio.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import au.com.valtetec.iqkradio.AppHost
import au.com.valtetec.iqkradio.AppHost.app
import au.com.valtetec.iqkradio.StubServers
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Each read builds and creates a new service instance, so a test that needs one instance
     * across calls copies it to a local first.
     */
    private val service get() = Robolectric.buildService(QKMessagingService::class.java).create().get()

    /** Title and text of what [action] posted, or null when it posted nothing. */
    private fun shown(action: () -> Unit): Pair<String?, String?>? {
        nm.cancelAll()
        action()
        // singleOrNull also gives null when more than one notification was posted.
        return shadowOf(nm).allNotifications.singleOrNull()?.extras
            ?.let { it.getString(Notification.EXTRA_TITLE) to it.getString(Notification.EXTRA_TEXT) }
    }

    @Test
    fun messageShowsOncePerIdWithDataBeforeNotificationPayload() {
        // One instance, so every receive below goes to the same service.
        val service = service
        /** A message as Firebase hands it over: data keys, and the notification payload under gcm.n.*. */
        fun receive(vararg data: Pair<String, String>, title: String? = null, body: String? = null) = shown {
            val bundle = Bundle().apply {
                data.forEach { (k, v) -> putString(k, v) }
                if (title != null) putString("gcm.n.e", "1")
                title?.let { putString("gcm.n.title", it); putString("gcm.n.body", body) }
            }
            service.onMessageReceived(RemoteMessage(bundle))
        }
        // The data keys win over the notification payload, so its "n"/"n" pair never shows.
        assertEquals("Eid" to "moon sighted", receive("id" to "5", "title" to "Eid", "body" to "moon sighted", title = "n", body = "n"))
        assertEquals("Note" to "from the console", receive(title = "Note", body = "from the console"))
        assertEquals("Note" to "again", receive(title = "Note", body = "again"))  // id 0: always shows
        // Id 5 has already shown and 3 is lower, so neither posts. A blank title at id 6 posts
        // nothing, yet a later id 6 with only a body still shows, under a default title.
        assertEquals(null, receive("id" to "5", "title" to "Eid"))
        assertEquals(null, receive("id" to "3", "title" to "Older"))
        assertEquals(null, receive("id" to "6", "title" to " "))
        assertEquals("Harbor FM" to "untitled", receive("id" to "6", "body" to "untitled"))
    }

    @Test
    fun newTokenIsRegisteredWithTheServer() {
        StubServers.start()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // A blank token comes first, and the last check shows it was never registered.
        service.onNewToken(" ")
        // The + and & would change meaning in a form body, so the exact string has to reach the
        // server.
        service.onNewToken("tok+1&x")
        fun registered() = JSONObject(URL("https://harborfm.example/register_device.php").readText())
            .getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Registration runs in the background, so the device list is polled until the token
        // appears.
        assertTrue(AppHost.idleUntil { registered().any { it.getString("token") == "tok+1&x" } })
        val device = registered().single { it.getString("token") == "tok+1&x" }
        assertEquals("android", device.getString("platform"))
        assertEquals("a1b2c3d4", device.getString("device_id"))
        assertTrue(registered().none { it.getString("token").isBlank() })
    }

    @Test
    fun announcementWorkerShowsTheLatestOnceAndRetriesWhenTheFetchFails() {
        StubServers.start()
        (URL(AnnouncementWorker.ENDPOINT).openConnection() as HttpURLConnection).run {
            doOutput = true
            // Form-encoded, so the worker must read back "Jumu'ah" and "Khutbah at 1pm".
            outputStream.use { it.write("title=Jumu%27ah&body=Khutbah+at+1pm".toByteArray()) }
            inputStream.use { it.readBytes() }
        }
        val worker = TestListenableWorkerBuilder<AnnouncementWorker>(app).build()
        assertEquals("Jumu'ah" to "Khutbah at 1pm", shown { assertEquals(Result.success(), runBlocking { worker.doWork() }) })
        // The same worker and the same announcement: the second run succeeds but posts nothing.
        assertEquals(null, shown { assertEquals(Result.success(), runBlocking { worker.doWork() }) })

        // The network drops every connection.
        val default = ProxySelector.getDefault()
        ServerSocket(0).use { dropping ->
            thread { runCatching { while (true) dropping.accept().close() } }
            ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", dropping.localPort)))
            try {
                // Every connection is closed as soon as it is accepted, so the fetch fails and the
                // worker asks to be retried.
                assertEquals(Result.retry(), runBlocking { worker.doWork() })
            } finally {
                ProxySelector.setDefault(default)
            }
        }
    }
}
