/*
 * Builds and posts form requests to the app's server, and also holds the screen helpers those
 * requests and their screens use, all as static members of one companion object. Each endpoint
 * method fills a list of name/value pairs and passes it to buildApiRequest, which appends the
 * shared device fields. sendRequest then checks connectivity, shows a blocking progress dialog and
 * posts with AsyncHttpClient to Config.APP_URL plus the function name, handing the dialog and a
 * callback method name to SendRequestResponseHandler. State is shared through mutable companion
 * fields, above all activity, which many methods read and some reassign, so the screen issuing a
 * call must have been stored first. responseCallback calls the named no-argument method on that
 * stored activity by reflection, while the remaining helpers cover preferences, validation,
 * dialogs, image loading, permissions and content URI paths.
 */
package com.alvofen.classes

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alvofen.Config
import com.alvofen.Constant
import com.alvofen.Constant.ABOUT_API_EVENT
import com.alvofen.Constant.ABOUT_API_EVENT_CALLBACK
import com.alvofen.Constant.ADD_EVENT
import com.alvofen.Constant.ADD_EVENT_CALLBACK
import com.alvofen.Constant.AGENDA_DETAIL
import com.alvofen.Constant.ANNOUNCEMENTS_CALLBACK
import com.alvofen.Constant.ANNOUNCEMENTS_DETAIL
import com.alvofen.Constant.ANNOUNCEMENTS_DETAIL_CALLBACK
import com.alvofen.Constant.CONFIRM_PASSWORD
import com.alvofen.Constant.DELEGATES_DETAIL
import com.alvofen.Constant.EMAIL
import com.alvofen.Constant.EVENT_DETAIL
import com.alvofen.Constant.EVENT_DETAIL_CALLBACK
import com.alvofen.Constant.EXHIBITOR_DETAIL
import com.alvofen.Constant.FNAME
import com.alvofen.Constant.FORGOT_CALLBACK
import com.alvofen.Constant.FORGOT_PASSWORD
import com.alvofen.Constant.GET_AGENDA
import com.alvofen.Constant.GET_AGENDA_CALLBACK
import com.alvofen.Constant.GET_ANNOUNCEMENTS
import com.alvofen.Constant.GET_DELEGATES
import com.alvofen.Constant.GET_DELEGATES_CALLBACK
import com.alvofen.Constant.GET_DETAIL_CALLBACK
import com.alvofen.Constant.GET_EVENTS
import com.alvofen.Constant.GET_EVENTS_CALLBACK
import com.alvofen.Constant.GET_EXHIBITORS
import com.alvofen.Constant.GET_EXHIBITORS_CALLBACK
import com.alvofen.Constant.GET_PARTNERS
import com.alvofen.Constant.GET_PARTNERS_CALLBACK
import com.alvofen.Constant.GET_PROFILE
import com.alvofen.Constant.GET_PROFILE_CALLBACK
import com.alvofen.Constant.GET_SPEAKERS
import com.alvofen.Constant.GET_SPEAKERS_CALLBACK
import com.alvofen.Constant.IS_ACTIVE
import com.alvofen.Constant.IS_ACTIVE_CALLBACK
import com.alvofen.Constant.KEY_ANDROID
import com.alvofen.Constant.KEY_DEVICE_TOKEN
import com.alvofen.Constant.KEY_LOGIN_TOKEN
import com.alvofen.Constant.LATEST_VERSION
import com.alvofen.Constant.LATEST_VERSION_CALLBACK
import com.alvofen.Constant.LNAME
import com.alvofen.Constant.LOGIN
import com.alvofen.Constant.LOGIN_CALLBACK
import com.alvofen.Constant.LOGOUT
import com.alvofen.Constant.LOGOUT_CALLBACK
import com.alvofen.Constant.MAP_DOWNLOAD
import com.alvofen.Constant.MAP_DOWNLOAD_CALLBACK
import com.alvofen.Constant.MOBILE_NUMBER
import com.alvofen.Constant.NO_INTERNET
import com.alvofen.Constant.PARTNER_DETAIL
import com.alvofen.Constant.PASSWORD
import com.alvofen.Constant.PREF_FCM_TOKEN
import com.alvofen.Constant.PREF_TOKEN
import com.alvofen.Constant.PRIVACY
import com.alvofen.Constant.REGISTER
import com.alvofen.Constant.REGISTER_CALLBACK
import com.alvofen.Constant.SEND_COMMENT
import com.alvofen.Constant.SEND_COMMENT_CALLBACK
import com.alvofen.Constant.SPEAKER_DETAIL
import com.alvofen.Constant.SPONSOR
import com.alvofen.Constant.SPONSOR_CALLBACK
import com.alvofen.Constant.UPDATE_PRIVACY_CALLBACK
import com.alvofen.Constant.UPDATE_PROFILE
import com.alvofen.Constant.UPDATE_PROFILE_CALLBACK
import com.alvofen.Constant.UPDATE_SOCIAL
import com.alvofen.Constant.UPDATE_SOCIAL_CALLBACK
import com.alvofen.Constant.UPLOAD_PROFILE_CALLBACK
import com.alvofen.Constant.UPLOAD_PROFILE_IMAGE
import com.alvofen.R
import com.alvofen.activities.ErrorActivity
import com.alvofen.activities.EventActivity
import com.alvofen.activities.LoginActivity
import com.alvofen.activities.SplashActivity
import com.alvofen.activities.VersionActivity
import com.alvofen.modal.HttpRequest
import com.alvofen.modal.Sponsor
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Holds no instance state; every member lives in the companion object and is reached as
 * Api.member.
 */
class Api {

    companion object {

        /**
         * Becomes true when sendRequest posts a request; while it is true and SHOW_PROGRESS is
         * also true, sendRequest drops further requests without sending them or calling back.
         * Nothing in this class sets it back to false.
         */
        var API_STATUS = false
        /**
         * Response timeout in milliseconds given to each AsyncHttpClient; 60000 is one minute.
         */
        var TIMEOUT = 60000
        /**
         * When true, sendRequest shows the loading dialog and allows only one request at a time
         * through API_STATUS; when false, requests go out without either.
         */
        var SHOW_PROGRESS = true

        var CROP_DONE = false
        var COME_FROM = ""
        var FROM_NOTIFICATION = false
        /**
         * Display width and height in pixels and the display density, all filled by
         * saveDeviceDetail.
         */
        var DEVICE_DENSITY: Float = 0f
        var WIDTH = 0
        var HEIGHT = 0
        var APP_RUNNING = false


        /**
         * sendRequest presets RESPONSE_STATUS to "httperror" before each post; the other response
         * fields are not written in this class.
         */
        var RESPONSE_STATUS = ""
        var RESPONSE_MESSAGE = ""
        var ERROR_TYPE = ""
        lateinit var RESPONSE: JSONObject
        /**
         * Latest loading dialog built by sendRequest; each send replaces it, and the handler gets
         * its own reference taken at send time.
         */
        internal var progress: Dialog? = null
        /**
         * Context for requests, dialogs, navigation, preferences and image loading. Methods that
         * take an Activity store it here, while those that don't, such as login or updateProfile,
         * read whatever was stored last and throw UninitializedPropertyAccessException if nothing
         * has been stored yet.
         */
        lateinit var activity: Activity
        lateinit var BITMAP_FILE: File

        /**
         * Stores the caller as the current activity and calls LATEST_VERSION; the only fields sent
         * are the shared ones that buildApiRequest adds.
         */
        fun latestVersion(context: Activity) {
            activity = context
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            buildApiRequest(HttpRequest(LATEST_VERSION, LATEST_VERSION_CALLBACK, params_latest, null))
        }

        /**
         * Sends the saved login token to IS_ACTIVE; getData returns an empty string when no token
         * is stored, and that empty value is sent as is.
         */
        fun isActive(context: Activity) {
            activity = context
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            buildApiRequest(HttpRequest(IS_ACTIVE, IS_ACTIVE_CALLBACK, params_latest, null))
        }

        /**
         * Uses the activity stored by an earlier call, both for the device token and as the
         * context of the post, so it must follow a call that set activity.
         */
        fun login(email: String, password: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(EMAIL, email))
            params_latest.add(BasicNameValuePair(PASSWORD, password))
            buildApiRequest(HttpRequest(LOGIN, LOGIN_CALLBACK, params_latest, null))
        }

        /**
         * Sends eight fields in this order; company and position go under literal keys rather than
         * Constant names. Uses the previously stored activity.
         */
        fun register(email: String, f_name: String, l_name: String, mobile: String, password: String, confirm_password: String, company: String, position: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(EMAIL, email))
            params_latest.add(BasicNameValuePair(FNAME, f_name))
            params_latest.add(BasicNameValuePair(LNAME, l_name))
            params_latest.add(BasicNameValuePair(MOBILE_NUMBER, mobile))
            params_latest.add(BasicNameValuePair("company_name", company))
            params_latest.add(BasicNameValuePair("position", position))
            params_latest.add(BasicNameValuePair(PASSWORD, password))
            params_latest.add(BasicNameValuePair(CONFIRM_PASSWORD, confirm_password))
            buildApiRequest(HttpRequest(REGISTER, REGISTER_CALLBACK, params_latest, null))
        }

        /**
         * Needs only the email; like login, it relies on an activity stored earlier.
         */
        fun forgotPassword(email: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(EMAIL, email))
            buildApiRequest(HttpRequest(FORGOT_PASSWORD, FORGOT_CALLBACK, params_latest, null))

        }

        /**
         * Stores the given activity before reading the token, so both the token lookup and the
         * post use this screen.
         */
        fun getProfile(activity: Activity) {
            this.activity = activity
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            buildApiRequest(HttpRequest(GET_PROFILE, GET_PROFILE_CALLBACK, params_latest, null))

        }

        /**
         * The photo is a local file path sent as a file field named "image"; sendRequest turns it
         * into a multipart part whose MIME type comes from the path's extension.
         */
        fun uploadProfilePhoto(activity: Activity, photo: String) {
            Api.activity = activity
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            val file = ArrayList<NameValuePair>()
            file.add(BasicNameValuePair("image", photo))
            buildApiRequest(HttpRequest(UPLOAD_PROFILE_IMAGE, UPLOAD_PROFILE_CALLBACK, params_latest, file))
        }

        /**
         * Sends the profile text fields with the saved token; the stored activity supplies both
         * the token and the request context.
         */
        fun updateProfile(first_name: String, last_name: String, mobile_number: String, company: String, position: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair(FNAME, first_name))
            params_latest.add(BasicNameValuePair(LNAME, last_name))
            params_latest.add(BasicNameValuePair(MOBILE_NUMBER, mobile_number))
            params_latest.add(BasicNameValuePair("company_name", company))
            params_latest.add(BasicNameValuePair("position", position))
            buildApiRequest(HttpRequest(UPDATE_PROFILE, UPDATE_PROFILE_CALLBACK, params_latest, null))

        }

        /**
         * Sends the three social fields exactly as given, empty strings included.
         */
        fun updateSocial(linkedin: String, twitter: String, website: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("linkedin", linkedin))
            params_latest.add(BasicNameValuePair("twitter", twitter))
            params_latest.add(BasicNameValuePair("website", website))
            buildApiRequest(HttpRequest(UPDATE_SOCIAL, UPDATE_SOCIAL_CALLBACK, params_latest, null))

        }

        /**
         * The page goes under "page_no" as a decimal string, so page 2 becomes "2".
         */
        fun getEvents(page: Int) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("page_no", page.toString()))
            buildApiRequest(HttpRequest(GET_EVENTS, GET_EVENTS_CALLBACK, params_latest, null))

        }

        /**
         * Sends the code under "event_code" together with the saved token, using the stored
         * activity.
         */
        fun addEvents(code: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_code", code))
            buildApiRequest(HttpRequest(ADD_EVENT, ADD_EVENT_CALLBACK, params_latest, null))

        }

        /**
         * Stores act before building the fields, so getData and the post both use it.
         */
        fun getEventDetail(act: Activity, id: String) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", id))
            buildApiRequest(HttpRequest(EVENT_DETAIL, EVENT_DETAIL_CALLBACK, params_latest, null))

        }

        /**
         * Requests one page of announcements for the event; the page goes under "page_no".
         */
        fun getAnnouncementList(act: Activity, event_id: String, page: Int) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            params_latest.add(BasicNameValuePair("page_no", page.toString()))
            buildApiRequest(HttpRequest(GET_ANNOUNCEMENTS, ANNOUNCEMENTS_CALLBACK, params_latest, null))

        }

        /**
         * Sends the page number along with the event id and the announcement id.
         */
        fun getAnnouncementDetail(act: Activity, eventId: String, announcementId: String, page: Int) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", eventId))
            params_latest.add(BasicNameValuePair("page_no", page.toString()))
            params_latest.add(BasicNameValuePair("announcement_id", announcementId))
            buildApiRequest(HttpRequest(ANNOUNCEMENTS_DETAIL, ANNOUNCEMENTS_DETAIL_CALLBACK, params_latest, null))
        }

        /**
         * Posts the comment text against the announcement, using the stored activity for the token
         * and the context.
         */
        fun sendComment(eventId: String, announcementId: String, msg: String) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", eventId))
            params_latest.add(BasicNameValuePair("announcement_id", announcementId))
            params_latest.add(BasicNameValuePair("comment", msg))
            buildApiRequest(HttpRequest(SEND_COMMENT, SEND_COMMENT_CALLBACK, params_latest, null))
        }


        /**
         * Unlike the other list calls, this one sends the page number under the key "page", not
         * "page_no".
         */
        fun getAgendasList(act: Activity, event_id: String, page: Int) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            params_latest.add(BasicNameValuePair("page", page.toString()))
            buildApiRequest(HttpRequest(GET_AGENDA, GET_AGENDA_CALLBACK, params_latest, null))
        }

        /**
         * Same field layout as getPartnersList: token, event id and page_no.
         */
        fun getExhibitorsList(act: Activity, event_id: String, page: Int) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            params_latest.add(BasicNameValuePair("page_no", page.toString()))
            buildApiRequest(HttpRequest(GET_EXHIBITORS, GET_EXHIBITORS_CALLBACK, params_latest, null))
        }

        fun getPartnersList(act: Activity, event_id: String, page: Int) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            params_latest.add(BasicNameValuePair("page_no", page.toString()))
            buildApiRequest(HttpRequest(GET_PARTNERS, GET_PARTNERS_CALLBACK, params_latest, null))
        }

        /**
         * The delegate and speaker lists send no page field, only the token and the event id.
         */
        fun getDelegatesList(act: Activity, event_id: String) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            buildApiRequest(HttpRequest(GET_DELEGATES, GET_DELEGATES_CALLBACK, params_latest, null))
        }

        fun getSpeakersList(act: Activity, event_id: String) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            buildApiRequest(HttpRequest(GET_SPEAKERS, GET_SPEAKERS_CALLBACK, params_latest, null))
        }

        /**
         * Sends only the token; the result is routed to ABOUT_API_EVENT_CALLBACK.
         */
        fun getAboutApiEvent(act: Activity) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            buildApiRequest(HttpRequest(ABOUT_API_EVENT, ABOUT_API_EVENT_CALLBACK, params_latest, null))
        }

        /**
         * Calls MAP_DOWNLOAD with the token and the event id; the result is routed to
         * MAP_DOWNLOAD_CALLBACK.
         */
        fun mapDownload(act: Activity, event_id: String) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            buildApiRequest(HttpRequest(MAP_DOWNLOAD, MAP_DOWNLOAD_CALLBACK, params_latest, null))

        }

        /**
         * Picks the server function and the id key from type, and every branch uses the same
         * GET_DETAIL_CALLBACK. For example, type "delegates" with id "7" sends attendees_id=7 to
         * DELEGATES_DETAIL.
         */
        fun getDetails(act: Activity, event_id: String, id: String, type: String) {
            activity = act

            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("event_id", event_id))
            var function_name = ""
            var key_id = ""
            // A type that matches no branch leaves function_name and key_id empty, so the id goes
            // under an empty key and the post targets Config.APP_URL alone.
            when (type) {
                "speaker" -> {
                    function_name = SPEAKER_DETAIL
                    key_id = "speaker_id"
                }
                "agenda" -> {
                    function_name = AGENDA_DETAIL
                    key_id = "agenda_id"
                }
                "exhibitor" -> {
                    function_name = EXHIBITOR_DETAIL
                    key_id = "exhibitor_id"
                }
                "delegates" -> {
                    function_name = DELEGATES_DETAIL
                    key_id = "attendees_id"
                }
                "partner" -> {
                    function_name = PARTNER_DETAIL
                    key_id = "partner_id"
                }
            }
            params_latest.add(BasicNameValuePair(key_id, id))
            buildApiRequest(HttpRequest(function_name, GET_DETAIL_CALLBACK, params_latest, null))

        }

        /**
         * Sends the token to LOGOUT; this method clears no stored preferences itself (see
         * clearAllPreferences).
         */
        fun logout(act: Activity) {
            activity = act
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            buildApiRequest(HttpRequest(LOGOUT, LOGOUT_CALLBACK, params_latest, null))
        }

        /**
         * Each flag maps inversely: true sends "0" and false sends "1". For example, privacy(true,
         * false) sends is_email=0 and is_mobile=1.
         */
        fun privacy(onEmail: Boolean, onNumber: Boolean) {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            params_latest.add(BasicNameValuePair(KEY_LOGIN_TOKEN, getData(activity, PREF_TOKEN)))
            params_latest.add(BasicNameValuePair("is_email", if (onEmail) "0" else "1"))
            params_latest.add(BasicNameValuePair("is_mobile", if (onNumber) "0" else "1"))
            buildApiRequest(HttpRequest(PRIVACY, UPDATE_PRIVACY_CALLBACK, params_latest, null))
        }

        /**
         * Sends no fields of its own and doesn't set activity, so it depends on one stored
         * earlier.
         */
        fun sponsor() {
            val params_latest: ArrayList<NameValuePair> = ArrayList()
            buildApiRequest(HttpRequest(SPONSOR, SPONSOR_CALLBACK, params_latest, null))

        }


        // Adds the common app version and device token params, then sends the request
        fun buildApiRequest(httpRequest: HttpRequest) {
            // Every endpoint method passes through here, so these two pairs are appended to each
            // request; KEY_ANDROID always carries the fixed string "1.2".
            httpRequest.functionParams.add(BasicNameValuePair(KEY_ANDROID, "1.2"))
            // The FCM token is read from prefData; if none was saved, an empty string is sent.
            httpRequest.functionParams.add(BasicNameValuePair(KEY_DEVICE_TOKEN, getData(activity, PREF_FCM_TOKEN)))
            sendRequest(httpRequest)
        }


        // send request function
        fun sendRequest(httpRequest: HttpRequest) {

            // A request goes out only if none is in flight or progress display is off; otherwise
            // it is dropped silently and no callback follows.
            if (!API_STATUS || !SHOW_PROGRESS) {
                consoleLog("sending request")
                // The status is set before the connection check, so it already reads "httperror"
                // when the no-internet path runs.
                Api.RESPONSE_STATUS = "httperror"
                val client = AsyncHttpClient()
                // With no connection, ErrorActivity replaces the current activity and nothing is
                // posted; API_STATUS stays unchanged.
                if (!checkConnection(activity)) {
                    showErrorView(NO_INTERNET)
                } else {

                    var params = RequestParams()
                    try {

                        // A new dialog is built for every request, even one whose dialog won't be
                        // shown. Failures while building or showing it are only printed, so the
                        // request still goes out.
                        progress = getProgressDialog(activity)
                        if (Api.SHOW_PROGRESS && progress != null) {
                            progress!!.show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    // Text fields are added in list order; RequestParams.add keeps repeated keys
                    // instead of replacing them.
                    for (name_params in httpRequest.functionParams) {
                        params.add(name_params.name, name_params.value)
                    }
                    // File fields are optional; each value is treated as a local file path and
                    // attached as a multipart part with its guessed MIME type.
                    if (httpRequest.fileParams != null) {
                        for (name_params in httpRequest.fileParams) {

                            val type = getMimeType(name_params.value)
                            val myFile = File(name_params.value)
                            consoleLog("file name ==  " + name_params.name + "\n file path ===  " + name_params.value)
                            params.put(name_params.name, myFile, type)
                        }
                    }




                    client.responseTimeout = Api.TIMEOUT
                    consoleLog(Config.APP_URL + httpRequest.functionName)
                    // Set before posting, so a second call made while this one is pending is
                    // turned away when SHOW_PROGRESS is true.
                    API_STATUS = true
                    // The dialog and the callback name are copied into locals, so the handler
                    // keeps this request's values even if a later send replaces progress.
                    val progress_dialog = progress
                    val request_callback_function = httpRequest.callbackFunction

                    consoleLog("callback_function ==>" + request_callback_function + "\nactivity ==>" + activity.javaClass.toString())

                    // Posts with the stored activity as the context; SendRequestResponseHandler
                    // receives the dialog, the callback name and the request.
                    client.post(activity, Config.APP_URL + httpRequest.functionName, params, (SendRequestResponseHandler(progress_dialog, request_callback_function, httpRequest)))
                }
            }

        }

        /**
         * Logs under the tag "ApiEvents"; a null string throws NullPointerException at !! before
         * anything is logged.
         */
        fun consoleLog(string: String?) {
            Log.d("ApiEvents", "Console log " + string!!)

        }

        // check connection of device make request
        fun checkConnection(context: Context): Boolean {
            var connected = false
            val connMgr = context
                    .getSystemService(
                            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nwInfo = connMgr.activeNetworkInfo
            connected = nwInfo != null && nwInfo.isConnected && nwInfo.isAvailable
            return connected
        }

        /**
         * Builds a full-screen translucent loading dialog that neither outside touches nor the
         * back key can dismiss, so it stays until code dismisses it.
         */
        fun getProgressDialog(context: Context): Dialog {
            val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.loading)
            val window = dialog.window!!
            val wlp = window.attributes
            wlp.gravity = Gravity.CENTER
            // Clears only the blur-behind bit and leaves every other window flag as it was.
            wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
            window.attributes = wlp
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)

            return dialog
        }
        /**
         * Uses the same window setup as getProgressDialog with the profile update layout, but
         * doesn't turn off setCancelable, so the back key can still close it while outside touches
         * cannot.
         */
        fun getProfileUpdateDialog(context: Context): Dialog {
            val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_profile_update)
            val window = dialog.window!!
            val wlp = window.attributes
            wlp.gravity = Gravity.CENTER
            wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
            window.attributes = wlp
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.setCanceledOnTouchOutside(false)

            return dialog
        }

        /**
         * The layout comes from the stored activity's inflater while the builder uses context. An
         * empty title hides the title view rather than leaving a blank line.
         */
        fun alertBox(context: Context, title: String, message: String) {
            val inflater = activity.layoutInflater
            val alertDialogBuilder = AlertDialog.Builder(context)
            val alertView = inflater.inflate(R.layout.dialog, null)
            val tv_title = alertView.findViewById<TextView>(R.id.tv_title)
            tv_title.text = title
            if (title.length == 0) {
                tv_title.visibility = View.GONE
            }
            val btn_ok = alertView.findViewById<Button>(R.id.btn_ok)
            val tv_message = alertView.findViewById<TextView>(R.id.tv_message)
            tv_message.text = message
            alertDialogBuilder.setView(alertView)
            val alert = alertDialogBuilder.create()
            alert.show()
            // The OK listener is attached after show and receives the created alert.
            btn_ok.setOnClickListener(AlertBoxClickListener(alert))

        }

        /**
         * Shows a text field for an event code, and the add button's listener receives the field,
         * the dialog and the context. Tapping outside the dialog dismisses it.
         */
        fun addEventAlertBox(context: Context) {
            val inflater = activity.layoutInflater
            val alertDialogBuilder = AlertDialog.Builder(context)
            val alertView = inflater.inflate(R.layout.dialog_add_event, null)
            val et_message = alertView.findViewById<EditText>(R.id.et_message)
            val btn_add = alertView.findViewById<TextView>(R.id.btn_add)
            alertDialogBuilder.setView(alertView)
            val alert = alertDialogBuilder.create()
            alert.setCanceledOnTouchOutside(true)
            alert.show()
            btn_add.setOnClickListener(AddEventAlertBoxClickListener(et_message, alert, context))

        }

        /**
         * Logout confirmation whose message comes from resources; each button gets a listener that
         * holds the alert.
         */
        fun areYouSureLogout(context: Context) {
            val inflater = activity.layoutInflater
            val alertDialogBuilder = AlertDialog.Builder(context)
            val alertView = inflater.inflate(R.layout.dialog_sure, null)
            val tv_message = alertView.findViewById<TextView>(R.id.tv_message)
            val btn_cancel = alertView.findViewById<Button>(R.id.btn_cancel)
            val btn_logout = alertView.findViewById<Button>(R.id.btn_logout)
            tv_message.text = context.getString(R.string.are_you_sure_logout)
            alertDialogBuilder.setView(alertView)
            val alert = alertDialogBuilder.create()
            alert.setCanceledOnTouchOutside(true)
            alert.show()
            btn_logout.setOnClickListener(LogoutConfirmClickListener(alert))
            btn_cancel.setOnClickListener(LogoutCancelClickListener(alert))

        }


        /**
         * Derives a MIME type from the path's extension after removing spaces and lower-casing the
         * path. For "/pics/My Photo.JPG" the cleaned path ends in "myphoto.jpg", the extension is
         * "jpg" and the type is "image/jpeg"; with no extension the result is the empty string.
         */
        fun getMimeType(url: String): String {
            var type = ""
            val replace_url = url.replace(" ", "")
            val extension = MimeTypeMap.getFileExtensionFromUrl(replace_url.toLowerCase())
            if (extension != null && extension != "") {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            consoleLog("type ==  " + type)
            return type
        }

        /**
         * Opens ErrorActivity with the error type and finishes the stored activity, so that screen
         * leaves the back stack.
         */
        fun showErrorView(type: String) {
            val intent = Intent(activity, ErrorActivity::class.java)
            intent.putExtra("error_type", type)
            activity.startActivity(intent)
            activity.finish()
        }

        /**
         * Like showErrorView, each of these navigation helpers starts its target from the stored
         * activity and then finishes that activity.
         */
        fun showSplashView() {
            val intent = Intent(activity, SplashActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }

        fun showLoginView() {
            val intent = Intent(activity, LoginActivity::class.java)
            // Login opened through this path always receives error_type "invalid_response".
            intent.putExtra("error_type", "invalid_response")
            activity.startActivity(intent)
            activity.finish()
        }

        fun showEvents() {
            val intent = Intent(activity, EventActivity::class.java)
            activity.startActivity(intent)
            activity.finish()

        }

        /**
         * The message is passed unchanged to VersionActivity as the "message" extra.
         */
        fun showVersionView(message: String) {
            val intent = Intent(activity, VersionActivity::class.java)
            intent.putExtra("message", message)
            activity.startActivity(intent)
            activity.finish()
        }

        // saving data into shared preference
        fun saveData(context: Context, params_name: String, params_value: String) {
            // Every value lives in the private "prefData" file that getData reads. apply writes to
            // disk in the background, but getData sees the new value at once.
            val prefs = context.getSharedPreferences("prefData", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(params_name, params_value)
            editor.apply()
        }

        // getting data from shared preference
        fun getData(context: Context, params_name: String): String {
            // A missing key returns an empty string, so callers can't tell a stored empty value
            // from an absent one.
            return context.getSharedPreferences("prefData", Context.MODE_PRIVATE).getString(params_name, "")
        }

        // invokes the named callback method on the current activity by reflection
        fun responseCallback(request_callback_function: String) {
            try {
                consoleLog("responseCallback for this function " + request_callback_function)
                // An empty name means no callback is wanted.
                if (request_callback_function != "") {
                    // getDeclaredMethod finds only a parameterless method declared on the
                    // activity's own class, not one inherited from a superclass. A missing method,
                    // or an exception thrown inside it, is printed and swallowed.
                    val m = activity.javaClass.getDeclaredMethod(request_callback_function)
                    m.invoke(activity)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        ///////////////////////////////////////////////////////////////////////
        // Activity Utility
        ///////////////////////////////////////////////////////////////////////
        fun hideSoftKeyboard(activity: Activity) {
            // Hides the keyboard using the focused view's window token; if no view has focus,
            // nothing happens.
            try {
                val inputManager = activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val v = activity.currentFocus
                if (v != null) {
                    inputManager.hideSoftInputFromWindow(v.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Sets up touch listener to dismis keyboard if layout other then text box is touched
        fun setupUI(view: View, iactivity: Activity) {
            // Every view that is not an EditText, layouts included, gets the touch listener;
            // EditText views get none.
            if (view !is EditText) {
                view.setOnTouchListener(SetupUiTouchListener(iactivity))
            }
            //If a layout container, iterate over children and seed recursion.
            if (view is ViewGroup) {
                // Children are visited depth-first, so one call on a root view covers the whole
                // tree.
                for (i in 0 until view.childCount) {
                    val innerView = view.getChildAt(i)
                    setupUI(innerView, iactivity)
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // End Activity
        //////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////
        // Screen Information
        //////////////////////////////////////////////////////////////////////

        // Function to save device default information
        fun saveDeviceDetail(context: Context) {
            // Size comes from the stored activity's default display and density from the passed
            // context. For example, a 1080x1920 display at density 3.0 stores WIDTH 1080, HEIGHT
            // 1920 and DEVICE_DENSITY 3.0.
            val windowManager = activity.windowManager
            val display = windowManager.defaultDisplay
            val sizeNew = Point()
            display.getSize(sizeNew)
            val w = sizeNew.x
            val h = sizeNew.y
            Api.WIDTH = w
            Api.HEIGHT = h
            Api.DEVICE_DENSITY = context.resources.displayMetrics.density
        }
        ///////////////////////////////////////////////////////////////////////
        // End Screen Information
        ///////////////////////////////////////////////////////////////////////


        fun isEmailValid(email: String): Boolean {
            val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"

            val pattern: Pattern

            val matcher: Matcher

            pattern = Pattern.compile(EMAIL_PATTERN)
            matcher = pattern.matcher(email)
            return matcher.matches()
        }

        fun validateEmail(activity: Activity, et_email: EditText, input_email: TextInputLayout): Boolean {
            // Trims the input before checking it; on failure, shows the required or invalid
            // message and moves focus to the field, and on success clears the error.
            val email = et_email.text.toString().trim { it <= ' ' }
            if (email.isEmpty()) {
                input_email.error = activity.getResources().getString(R.string.error_field_required)
                requestFocus(et_email, activity)
                return false
            } else if (!isEmailValid(email)) {
                input_email.error = activity.getResources().getString(R.string.error_invalid_email)
                requestFocus(et_email, activity)
                return false
            } else {
                input_email.isErrorEnabled = false
            }
            return true
        }

        fun validatePassword(activity: Activity, et_password: EditText, input_password: TextInputLayout): Boolean {
            // Emptiness is judged on the trimmed text but length on the raw text, so "abc" fails
            // as too short while " ab ", padded to length 4, passes.
            val pass = et_password.text.toString().trim { it <= ' ' }
            if (pass.isEmpty()) {
                input_password.error = activity.getResources().getString(R.string.error_field_required)
                requestFocus(et_password, activity)
                return false
            } else {
                if (et_password.text.toString().length < 4) {
                    input_password.error = activity.getResources().getString(R.string.error_short_password)
                    requestFocus(et_password, activity)
                    return false
                } else {
                    input_password.isErrorEnabled = false
                }

            }


            return true
        }

        fun validateConfirmPassword(activity: Activity, et_password: EditText, et_confirm_password: EditText, input_password: TextInputLayout): Boolean {
            // An empty trimmed confirmation and a mismatch both show the same message. The
            // comparison uses untrimmed text, so "abcd" and "abcd " don't match, and focus goes to
            // et_password rather than the confirmation field.
            val pass = et_confirm_password.text.toString().trim { it <= ' ' }
            if (pass.isEmpty()) {
                input_password.error = activity.getResources().getString(R.string.error_msg_pass_confirm)
                requestFocus(et_password, activity)
                return false
            } else {
                if (et_password.text.toString() != et_confirm_password.text.toString()) {
                    input_password.error = activity.getResources().getString(R.string.error_msg_pass_confirm)
                    requestFocus(et_password, activity)
                    return false
                } else {
                    input_password.isErrorEnabled = false
                }

            }


            return true
        }

        fun validateName(activity: Activity, et_name: EditText, input_name: TextInputLayout, name: String): Boolean {
            // Either value of name sets the same required-field message; the only check is that
            // the trimmed text is not empty.
            val f_name = et_name.text.toString().trim { it <= ' ' }
            if (f_name.isEmpty()) {
                if (name == "fname") {
                    input_name.error = activity.getResources().getString(R.string.error_field_required)
                } else {
                    input_name.error = activity.getResources().getString(R.string.error_field_required)
                }
                requestFocus(et_name, activity)
                return false
            } else {
                input_name.isErrorEnabled = false
            }
            return true
        }

        fun validateCompany(activity: Activity, et_name: EditText, input_name: TextInputLayout): Boolean {
            // Same rule as validateName: the trimmed field must not be empty.
            val f_name = et_name.text.toString().trim { it <= ' ' }
            if (f_name.isEmpty()) {
                input_name.error = activity.getResources().getString(R.string.error_field_required)
                requestFocus(et_name, activity)
                return false
            } else {
                input_name.isErrorEnabled = false
            }
            return true
        }

        fun validateMobile(activity: Activity, et_mobile: EditText, input_mobile: TextInputLayout): Boolean {
            val mobile = et_mobile.text.toString().trim { it <= ' ' }
            // Fails when the trimmed text is empty or doesn't fully match Android's
            // Patterns.PHONE.
            if (mobile.isEmpty() || !validNumber(mobile)) {
                input_mobile.error = activity.getResources().getString(R.string.error_msg_mobile)
                requestFocus(et_mobile, activity)
                return false
            } else {
                input_mobile.isErrorEnabled = false
            }

            return true
        }

        private fun validNumber(number: String): Boolean {
            return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number).matches()
        }

        fun requestFocus(view: View, activity: Activity) {
            // Forces the keyboard visible only if the view actually took focus.
            if (view.requestFocus()) {
                activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        /**
         * Loads through Picasso with the stored activity's application context and shows a
         * placeholder until the image arrives; the url is not checked before loading.
         */
        fun showImage(url: String, imageView: ImageView) {
            Picasso.with(activity.applicationContext)
                    .load(url)
                    .placeholder(R.mipmap.placeholder)
                    .into(imageView)
        }

        /**
         * An empty url skips loading and leaves the view as it is; otherwise the image passes
         * through CircleTransform before display.
         */
        fun roundImage(url: String, imageView: ImageView) {
            if (url != "") {
                Picasso.with(activity.applicationContext)
                        .load(url)
                        .placeholder(R.mipmap.placeholder_round)
                        .transform(CircleTransform())
                        .into(imageView)
            }

        }

        /**
         * Sets no placeholder or error image, so the view keeps its previous content until loading
         * succeeds.
         */
        fun showSponsorImage(url: String, imageView: ImageView) {
            Picasso.with(activity.applicationContext)
                    .load(url)
                    .into(imageView)
        }

        /**
         * Shows the no_user image both while loading and on failure; an empty url loads nothing.
         */
        fun roundLeftMenuImage(url: String, imageView: ImageView) {
            if (url != "") {
                Picasso.with(activity.applicationContext)
                        .load(url).placeholder(R.mipmap.no_user).error(R.mipmap.no_user)
                        .transform(CircleTransform())
                        .into(imageView)
            }
        }

        /**
         * Sets no placeholder, and on failure ic_user_fill is shown; an empty url loads nothing.
         */
        fun roundProfileImage(url: String, imageView: ImageView) {
            if (url != "") {
                Picasso.with(activity.applicationContext)
                        .load(url)
                        .transform(CircleTransform())
                        .error(R.drawable.ic_user_fill)
                        .into(imageView)
            }
        }

        /**
         * True only if every listed permission is granted; an empty array returns true.
         */
        fun checkPermissions(activity: Activity, permissions: Array<String>): Boolean {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        /**
         * Requests only the permissions not yet granted and returns true when it made a request;
         * false means all were already granted and no prompt appears. The answer arrives later
         * under requestCode.
         */
        fun askForPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
            val permissionsToRequest = java.util.ArrayList<String>()
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission)
                }
            }
            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), requestCode)
                return true
            }
            return false
        }

        /**
         * Offers three fixed choices; the click listener receives the items and the activity so it
         * can act on the one chosen.
         */
        fun selectImage(activity: Activity) {
            val items = arrayOf<CharSequence>("Take Photo", "Choose from Library", "Cancel")
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Add Photo!")
            builder.setItems(items, SelectImageClickListener(items, activity))
            builder.show()
        }

        /**
         * Adds 0.5 before truncating so the result rounds to the nearest pixel: 15 dp at density
         * 1.5 gives 22.5 + 0.5 = 23 px.
         */
        fun DpToPixel(dpValue: Int): Int {
            val scale = activity.applicationContext.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }

        /**
         * Turns a picked uri into a filesystem path where it can, and returns null otherwise.
         * Document uris are first reduced to a path or to a content query; content uris are then
         * queried for the data column, and file uris return their own path.
         */
        fun getFilePath(context: Context, uri: Uri): String? {
            var uri = uri
            var selection: String? = null
            var selectionArgs: Array<String>? = null
            // Document uris (API 19+) need resolving to a queryable content uri
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.applicationContext, uri)) {
                // An id like "primary:DCIM/a.jpg" yields the external storage root plus
                // "/DCIM/a.jpg"; the part before the colon is not used to choose a volume.
                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    // "raw:" ids carry the file's path. A numeric id is appended to the public
                    // downloads content URI, which is then queried below; any other id keeps the
                    // document URI for that query.
                    if (id.startsWith("raw:")) return id.substring(4)
                    id.toLongOrNull()?.let { uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it) }
                } else if (isMediaDocument(uri)) {
                    // An id like "image:42" switches to the images content uri and selects row 42
                    // by _id; a type other than image, video or audio keeps the document uri with
                    // the same selection.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    if ("image" == type) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])
                }
            }
            // Handles both the uris rewritten by the document branch and plain content uris passed
            // in directly.
            if ("content" == uri.scheme) {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor: Cursor
                try {
                    // A null cursor, missing column or failed query is swallowed and ends in a
                    // null return.
                    // The cursor is closed on every way out.
                    cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)!!
                    cursor.use {
                        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        if (cursor.moveToFirst()) {
                            return cursor.getString(column_index)
                        }
                    }
                } catch (e: Exception) {
                }

            } else if ("file" == uri.scheme) {
                // A file uri already carries its path.
                return uri.path
            }
            return null
        }

        /**
         * Matches the authority of the system external storage documents provider.
         */
        fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }

        /**
         * Matches the authority of the system downloads documents provider.
         */
        fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        /**
         * Matches the authority of the system media documents provider.
         */
        fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        /**
         * Picks the unit from the highest set bit: z is that bit's index divided by 10. So 1536,
         * whose highest bit is 10, gives z = 1, 1536 / 1024 = 1.5 and "1.5 KB"; values under 1024
         * return early, so the space at index 0 of the unit string is never used.
         */
        fun formatSize(v: Long): String {
            if (v < 1024) return v.toString() + " B"
            val z = (63 - java.lang.Long.numberOfLeadingZeros(v)) / 10
            // String.format uses the default locale, so the decimal separator can be a comma.
            return String.format("%.1f %sB", v.toDouble() / (1L shl z * 10), " KMGTPE"[z])
        }

        /**
         * Overwrites the four user keys in prefData with empty strings instead of removing them,
         * and getData returns "" either way; keys not listed here are left as they are.
         */
        fun clearAllPreferences(context: Context) {
            Api.saveData(context, Constant.PREF_TOKEN, "")
            Api.saveData(context, Constant.PREF_USER_ID, "")
            Api.saveData(context, Constant.PREF_EMAIL, "")
            Api.saveData(context, Constant.PREF_IMAGE, "")
        }


        /**
         * Sponsor data goes to the default shared preferences, not the "prefData" file used by
         * saveData; commit writes synchronously and returns whether it succeeded.
         */
        fun saveSponsor(context: Context, sponsor: Sponsor):Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = pref.edit()
            editor.putLong(Constant.PREF_SPONSOR_INTERVAL,sponsor.interval)
            editor.putString(Constant.PREF_SPONSOR_NAME, sponsor.name)
            editor.putString(Constant.PREF_SPONSOR_URL, sponsor.url)
            editor.putString(Constant.PREF_SPONSOR_IMAGE, sponsor.image)
            return editor.commit()
        }


        /**
         * Missing entries read back as interval 1 and empty strings, so a Sponsor is returned even
         * before saveSponsor has run.
         */
        fun getSponsor(context: Context): Sponsor {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val interval = pref.getLong(Constant.PREF_SPONSOR_INTERVAL, 1)
            val name = pref.getString(Constant.PREF_SPONSOR_NAME,"")
            val url = pref.getString(Constant.PREF_SPONSOR_URL, "")
            val image = pref.getString(Constant.PREF_SPONSOR_IMAGE, "")
            return Sponsor(interval,name,url,image)
        }



    }


}
