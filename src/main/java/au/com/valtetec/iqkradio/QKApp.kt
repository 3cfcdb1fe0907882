package au.com.valtetec.iqkradio

import android.app.Application
import androidx.work.WorkManager
import au.com.valtetec.iqkradio.push.PushNotifications
import au.com.valtetec.iqkradio.push.PushRegistration
import com.google.firebase.messaging.FirebaseMessaging

class QKApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Created at startup so the push channel exists before any message needs to be posted to
        // it.
        PushNotifications.ensureChannel(this)
        // Stop and remove the periodic announcement poller.
        WorkManager.getInstance(this).cancelUniqueWork("announcement_poll")
        // Register this install's FCM token with the server. Guarded so this can never
        // crash startup on a device where GMS/Firebase isn't usable.
        runCatching {
            // The token arrives asynchronously. Registration runs only on success, and a failed
            // fetch is dropped without retry.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                PushRegistration.register(this, token)
            }
        }
    }
}
