/*
 * Turns incoming push data messages into system notifications, but only while the saved token
 * preference is non-empty. onMessageReceived wraps the message's data map in a JSONObject and
 * passes it to AppNotification. AppNotification reads four string fields and builds a notification
 * whose tap opens SplashActivity with the event and announcement ids as extras. One random number
 * serves as both the PendingIntent request code and the notification id.
 */
package com.alvofen.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.SplashActivity
import com.alvofen.classes.Api
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

class FirebaseMsgService : FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage?) {
    remoteMessage!!.data
    // Messages with an empty data map produce no notification here.
    if (remoteMessage.data.size > 0) {
      if (Api.getData(this, Constant.PREF_TOKEN) != "") {
        val data = JSONObject(remoteMessage.data)
        Api.consoleLog("push msg data === " + data.toString())
        AppNotification(data)
      }
    }

  }

    /**
     * If message, title, event_id or announcement_id is absent, getString throws JSONException,
     * the stack trace is printed and nothing is shown.
     */
    private fun AppNotification(mainObj:JSONObject) {
        try {
            var message: String = mainObj.getString("message")
            var title: String = mainObj.getString("title")
            var event_id: String = mainObj.getString("event_id")
            var announcement_id: String = mainObj.getString("announcement_id")

            val ran = generateRandom()

            val aIntent = Intent(this, SplashActivity::class.java)
            aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            aIntent.putExtra(Constant.KEY_COME_FROM, "notification")
            aIntent.putExtra(Constant.KEY_EVENT_ID, event_id)
            aIntent.putExtra(Constant.KEY_ANNOUNCEMENT_ID, announcement_id)

            // The random request code gives each notification its own PendingIntent rather than
            // reusing one with older extras, and FLAG_ONE_SHOT lets it fire once.
            val pendingIntent = PendingIntent.getActivity(
                this, ran,
                aIntent, PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this)
                .setContentTitle(title).setContentText(message).setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
            // From Lollipop on, ic_line is the small icon and the launcher icon is the large one;
            // older versions use the launcher icon as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_line)
                notificationBuilder.setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher
                    )
                )
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            }
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.notify(ran, notificationBuilder.build())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * nextInt(8999) returns 0..8998, so results span 1000..9998; for example, 0 maps to 1000.
     */
    fun generateRandom(): Int {
        val random = Random()
        return random.nextInt(8999) + 1000
    }
}
