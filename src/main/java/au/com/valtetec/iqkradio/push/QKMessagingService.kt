package au.com.valtetec.iqkradio.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and renders them through [PushNotifications], preferring the data
 * payload and falling back to the notification payload.
 */
class QKMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Each field falls back on its own, so title and body may come from different payloads.
        // The default title keeps showIfNew from dropping an untitled message.
        val title = message.data["title"] ?: message.notification?.title ?: "Harbor FM"
        val body = message.data["body"] ?: message.notification?.body ?: ""
        // A missing or non-numeric id becomes 0, so the message always shows.
        val id = message.data["id"]?.toIntOrNull() ?: 0
        PushNotifications.showIfNew(applicationContext, id, title, body)
    }

    /** FCM issued a new token — register it so the device stays reachable. */
    override fun onNewToken(token: String) {
        PushRegistration.register(applicationContext, token)
    }
}
