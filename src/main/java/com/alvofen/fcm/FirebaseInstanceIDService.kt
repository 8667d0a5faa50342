package com.alvofen.fcm

import com.alvofen.Constant
import com.alvofen.classes.Api
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

/**
 * Stores the refreshed FCM Token
 */
class FirebaseInstanceIDService : FirebaseInstanceIdService() {
  override fun onTokenRefresh() {
    //For registering firebase token
    val refreshedToken = FirebaseInstanceId.getInstance().token
    // The token can be null before registration finishes. Only a non-null token is stored, so a
    // saved token is never overwritten with null.
    if (refreshedToken != null)
    {
      Api.saveData(this, Constant.PREF_FCM_TOKEN, refreshedToken)
    }
    // TODO: Implement this method to send token to your app server.
    Api.consoleLog("Refreshed token:=$refreshedToken")
  }

  private fun sendRegistrationToServer(token: String) {

  }
}
