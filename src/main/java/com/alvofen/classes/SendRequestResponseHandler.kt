/*
 * Handles async HTTP responses. A successful body is parsed as JSON into shared static fields on
 * Api, then routed by the server's error_type: login reset, version screen, user-status handling,
 * sponsor storage, or Api.responseCallback with the callback name given at construction. Failures
 * show a timeout or generic error view. Results pass through Api's companion fields rather than as
 * arguments, so callbacks read what this handler last wrote.
 */
package com.alvofen.classes

import android.app.Dialog
import com.alvofen.Constant.CONNECTION_TIMEOUT
import com.alvofen.Constant.GET_EVENTS
import com.alvofen.Constant.MESSAGE
import com.alvofen.Constant.OOPS
import com.alvofen.Constant.SPONSOR_CALLBACK
import com.alvofen.Constant.STATUS
import com.alvofen.Constant.SUCCESS
import com.alvofen.Constant.USER_STATUS
import com.alvofen.R
import com.alvofen.activities.EventActivity
import com.alvofen.activities.SplashActivity
import com.alvofen.classes.Api.Companion.API_STATUS
import com.alvofen.classes.Api.Companion.ERROR_TYPE
import com.alvofen.classes.Api.Companion.RESPONSE
import com.alvofen.classes.Api.Companion.RESPONSE_MESSAGE
import com.alvofen.classes.Api.Companion.RESPONSE_STATUS
import com.alvofen.classes.Api.Companion.activity
import com.alvofen.classes.Api.Companion.alertBox
import com.alvofen.classes.Api.Companion.clearAllPreferences
import com.alvofen.classes.Api.Companion.consoleLog
import com.alvofen.classes.Api.Companion.responseCallback
import com.alvofen.classes.Api.Companion.saveSponsor
import com.alvofen.classes.Api.Companion.showErrorView
import com.alvofen.classes.Api.Companion.showEvents
import com.alvofen.classes.Api.Companion.showLoginView
import com.alvofen.classes.Api.Companion.showVersionView
import com.alvofen.modal.HttpRequest
import com.alvofen.modal.Sponsor
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONObject
import java.net.SocketTimeoutException

/**
 * progressDialog may be null. requestCallbackFunction is the name handed to Api.responseCallback,
 * and an empty name means the body is ignored.
 */
class SendRequestResponseHandler(private val progressDialog: Dialog?, private val requestCallbackFunction: String, private val httpRequest: HttpRequest): AsyncHttpResponseHandler() {


    override fun onStart() {}
    override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray) {
        API_STATUS = false
        if (progressDialog != null && progressDialog.isShowing) progressDialog.dismiss()
        consoleLog("request_callback_function ===   ($requestCallbackFunction) ")
        // With an empty callback name only the busy flag and dialog are handled; the body is
        // neither parsed nor logged.
        if (requestCallbackFunction != "") {
            val json = String(response)
            consoleLog("onSuccess ==   $json")
            try {
                // A missing status key throws here and falls into the catch below.
                RESPONSE = JSONObject(json)
                RESPONSE_STATUS = RESPONSE.getString(STATUS)
                // Message and error type are reset first, so values from an earlier response never
                // remain when these keys are absent.
                RESPONSE_MESSAGE =""
                ERROR_TYPE = ""

                if (RESPONSE.has("error_type")) {
                    ERROR_TYPE = RESPONSE.getString("error_type")
                }

                if (RESPONSE.has(MESSAGE)) {
                    RESPONSE_MESSAGE = RESPONSE.getString(MESSAGE)
                }

            } catch (e: Throwable) {
                // Any parse failure ends with the generic error view and no callback.
                consoleLog( "Could not parse malformed JSON: \"$json\"")
                consoleLog(e.message)
                showErrorView(OOPS)
                return
            }

            when {
                // error_type is checked before status. INVALID_TOKEN calls clearAllPreferences and
                // then shows the login view.
                ERROR_TYPE == "INVALID_TOKEN" -> {
                    consoleLog(RESPONSE_MESSAGE)
                    val applicationContext = activity.applicationContext
                    clearAllPreferences(applicationContext)
                    showLoginView()
                }
                ERROR_TYPE == "LATEST_VERSION_DOWNLOAD" -> {
                    consoleLog(RESPONSE_MESSAGE)
                    showVersionView(RESPONSE_MESSAGE)
                }
                ERROR_TYPE ==  USER_STATUS-> {

                    // For a user-status error, GET_EVENTS requests still get their callback. Other
                    // requests show the message in an alert when the current activity is
                    // EventActivity, and otherwise go to the events screen.
                    when (httpRequest.functionName) {
                        GET_EVENTS -> {
                            responseCallback(requestCallbackFunction)
                        }
                        else -> {
                            consoleLog(RESPONSE_MESSAGE)
                            if (activity is EventActivity) {
                                alertBox(activity, activity.getString(R.string.error), RESPONSE_MESSAGE)
                            } else {
                                showEvents()
                            }
                        }
                    }

                }

                else -> {
                    when {
                        requestCallbackFunction == SPONSOR_CALLBACK -> {

                            // Only a SUCCESS status stores a sponsor. For example, an interval of
                            // 30 becomes the Long 30 in Sponsor.
                            if (RESPONSE.getString(STATUS)== SUCCESS) {
                                val sponsorObj = RESPONSE.getJSONObject("sponsor")
                                val timeInterval  = sponsorObj.getInt("interval")

                                val sponsor = Sponsor(timeInterval.toLong(),sponsorObj.getString("name"),sponsorObj.getString("url"), sponsorObj.getString("image"))

                                if(saveSponsor(Api.activity, sponsor)){
                                    consoleLog( "data save")
                                }

                                // Outside the splash screen the sponsor is saved but no callback
                                // runs.
                                if (activity is SplashActivity) {
                                    responseCallback(requestCallbackFunction)
                                }
                            }
                        }
                        else -> {
                            responseCallback(requestCallbackFunction)
                        }
                    }
                }
            }
        }
    }

    override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, throwable: Throwable?) {
        API_STATUS = false
        progressDialog?.dismiss()
        consoleLog("onFailurestatusCode ="+ statusCode)
        consoleLog(RESPONSE_MESSAGE)
        // Every failure stores "Request Timeout" as the message. Only the view shown depends on
        // whether the throwable is a socket timeout.
        RESPONSE_MESSAGE = "Request Timeout"
        if (throwable is SocketTimeoutException) {
            showErrorView(CONNECTION_TIMEOUT)
        } else {
            consoleLog(requestCallbackFunction)
            showErrorView(OOPS)
        }
    }
    override fun onRetry(retryNo: Int) {
        consoleLog( "onRetry")
    }
    override fun onCancel() {
        super.onCancel()
        // Only cancelled thread_video_callback requests clear API_STATUS and dismiss the dialog.
        // Other cancellations leave both unchanged.
        if (httpRequest.callbackFunction == "thread_video_callback") {
            API_STATUS = false
            progressDialog?.dismiss()
        }
    }
    override fun onProgress(bytesWritten: Long, totalSize: Long) {
        super.onProgress(bytesWritten, totalSize)
    }
}
