/*
 * Lists announcement titles and opens AnnouncementDetailActivity for the one tapped.
 * onCreateViewHolder inflates the rows, and onBindViewHolder fills them from announcementList by
 * position. The list is held by reference, so the caller must notify the adapter after changing
 * it. A tap casts context to HomeActivity to read its event_id, so the adapter has to be built
 * with that activity.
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
import com.alvofen.activities.AnnouncementDetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.modal.Announcement

import java.util.ArrayList

class MainAnnouncementAdapter(val context: Context, val announcementList: ArrayList<Announcement>) : RecyclerView.Adapter<MainAnnouncementAdapter.AnnouncementsView>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AnnouncementsView {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_main_announcement, viewGroup, false)
        return AnnouncementsView(v)
    }
    override fun getItemCount(): Int {
        return announcementList.size
    }
    class AnnouncementsView(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Here itemView is the view passed to the constructor, so these lookups are the same as
         * searching view directly.
         */
        val tv_description = itemView.findViewById<TextView>(R.id.tv_description)
        val li_comment = itemView.findViewById<LinearLayout>(R.id.li_comment)
        val li_detail = itemView.findViewById<LinearLayout>(R.id.li_detail)
    }

    override fun onBindViewHolder(holder: AnnouncementsView, position: Int) {
        val announcement = announcementList[position]

        holder.tv_description.text = announcement.title
        // The description field shows the title. maxLines is set again on every bind so a recycled
        // row always keeps the 25-line cap.
        holder.tv_description.maxLines = 25

        // A fresh listener is set on each bind, so a recycled row opens the announcement now bound
        // to it, not the one bound before.
        holder.li_detail.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        val activity = context as HomeActivity
                        val i = Intent(activity, AnnouncementDetailActivity::class.java)
                        i.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
                        i.putExtra(Constant.KEY_ANNOUNCEMENT_ID, announcement.id)
                        // Every tap from this list sends the same fixed KEY_COME_FROM value "app"
                        // with the event and announcement ids.
                        i.putExtra(Constant.KEY_COME_FROM,"app")
                        activity.startActivity(i)
                    }
                }
        )

    }

}
