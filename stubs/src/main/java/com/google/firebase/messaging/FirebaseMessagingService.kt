// Stand-in for Firebase's FirebaseMessagingService: a plain Service; the push service's part,
// calling onMessageReceived, is done by whoever starts it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
