/*
 * Shows events as a RecyclerView list, one row per element of eventsList in its order. Tapping a
 * row shows an alert when the hosting EventActivity reports a userStatus equal to
 * Constant.USER_STATUS, and otherwise opens HomeActivity with the event id passed as a string
 * extra.
 */
package com.alvofen.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.EventActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.modal.Events

class EventsAdapter(val context: Context, val eventsList: ArrayList<Events>) : RecyclerView.Adapter<EventsAdapter.EventsView>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): EventsView {
        var vi = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_event, viewGroup, false)
        return EventsView(vi)

    }

    override fun getItemCount(): Int {

        return eventsList.size
    }

    override fun onBindViewHolder(eventsView: EventsView, i: Int) {

        val event = eventsList[i]
        eventsView.tv_title.setText(event.title)
        eventsView.tv_date.setText(event.date)
        eventsView.tv_description.setText(event.description)


        // Set on every bind and capturing this row's event, so a recycled row acts on the event it
        // currently shows.
        eventsView.li_parent.setOnClickListener {
            // The context must be an EventActivity; otherwise the tap throws ClassCastException.
            var activity = context as EventActivity

            if (activity.userStatus == Constant.USER_STATUS) {
                Api.alertBox(activity, "", activity.inactive)
            } else {
                val intent = Intent(activity, HomeActivity::class.java)
                // The id is sent as a string, so the receiving screen must read it back as a
                // string extra.
                intent.putExtra(Constant.KEY_EVENT_ID, event.id.toString())
                activity.startActivity(intent)

            }

        }
    }


    class EventsView(view: View) : RecyclerView.ViewHolder(view) {

        var tv_title = view.findViewById<TextView>(R.id.tv_title)
        var tv_date = view.findViewById<TextView>(R.id.tv_date)
        var tv_description = view.findViewById<TextView>(R.id.tv_description)

        var li_parent = view.findViewById<LinearLayout>(R.id.li_parent)


    }
}
