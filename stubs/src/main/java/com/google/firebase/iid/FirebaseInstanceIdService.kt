// Stand-in for Firebase's FirebaseInstanceIdService: a plain Service; the push service's part,
// calling onTokenRefresh, is done by whoever starts it.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
