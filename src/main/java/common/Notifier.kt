/*
 * Constructing it does all the work: a fixed notification on channelId goes to startForeground
 * with ID 1 straight away.
 */
package common

import android.app.Service
import androidx.core.app.NotificationCompat

// The ongoing "connected" notification; it keeps the service in the foreground.
class Notifier(service: Service, channelId: String) {
    init {
        val notification = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Hammer")
            .setContentText("Connected")
            .setOngoing(true)
            .build()
        service.startForeground(1, notification)
    }
}
