/*
 * Shows the map download screen of HomeActivity: 200 ms after the view is created it asks
 * Api.mapDownload for the current event_id, and the result comes back through
 * map_download_callback. That callback reads the shared Api.RESPONSE, so it must run only after
 * the request has filled it. On success, tapping the shadow view opens the returned pdf_url in an
 * external viewer. Otherwise the server message, or any thrown exception, is shown in an error
 * alert.
 */
package com.alvofen.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.customviews.shadow.ShadowView

class MapDownloadFragment : Fragment() {
    internal lateinit var activity: HomeActivity
    internal var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            if (arguments != null) {
                position = arguments!!.getInt("position", 0)
            }
        }
        // The cast throws ClassCastException unless the host is HomeActivity, whose event_id is
        // used for the request.
        activity = getActivity() as HomeActivity

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_map_download, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {
            // Handler() binds to the looper of the calling thread, which is the main thread here,
            // so the request starts 200 ms later on that thread.
            Handler().postDelayed({ Api.mapDownload(activity, activity.event_id) }, 200)
        }
    }

    fun map_download_callback() {
        try {
            // Any exception in this block, including a missing key or a view that no longer
            // exists, is caught below and shown as an alert with the exception text.
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {

                val pdf_url = Api.RESPONSE.getString("pdf_url")
                // pdf_url is captured once, so each later tap opens the same address until the
                // callback runs again.
                getView()!!.findViewById<ShadowView>(R.id.shadow_view).setOnClickListener {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(pdf_url))
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(browserIntent) }
            } else {
                val title = resources.getString(R.string.error)
                val message = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(activity, title, message)
            }
        } catch (e: Exception) {
            val title = resources.getString(R.string.error)
            Api.alertBox(activity, title, e.toString())
        }
    }
}
