/*
 * Feeds a RecyclerView section of announcements through HFRecyclerView, with a header row, one row
 * per Announcement showing its title, and a footer row with a see-all link. The three get*View
 * overrides inflate row_short_header, row_announcement and row_short_footer. onBindViewHolder
 * tells rows apart by holder class rather than by position. Tapping an item opens
 * AnnouncementDetailActivity with the event and announcement ids, and tapping the footer asks
 * HomeActivity to show the full announcement screen. Both taps cast context to HomeActivity, so
 * the adapter must be built with that activity or the cast throws on tap.
 */
package com.alvofen.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.AnnouncementDetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.customviews.headerfooter.HFRecyclerView
import com.alvofen.modal.Announcement

import java.util.ArrayList

class AnnouncementAdapter(val context: Context, val announcementList: ArrayList<Announcement>) : HFRecyclerView<Announcement>(announcementList, true, true) {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_description = itemView.findViewById<TextView>(R.id.tv_description)
        val li_comment = itemView.findViewById<LinearLayout>(R.id.li_comment)
        val li_detail = itemView.findViewById<LinearLayout>(R.id.li_detail)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val li_parent = itemView.findViewById<LinearLayout>(R.id.li_parent)
        val img_logo = itemView.findViewById<ImageView>(R.id.img_logo)
        val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_see_all = itemView.findViewById<TextView>(R.id.tv_see_all)
    }

    override fun getItemView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_announcement, parent, false)
        return ItemViewHolder(view)
    }

    override fun getHeaderView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_short_header, parent, false)
        return HeaderViewHolder(view)
    }

    override fun getFooterView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_short_footer, parent, false)
        return FooterViewHolder(view)
    }

    /**
     * Branches on the holder's concrete class, so position matters only for item rows, where
     * getItem(position) picks the Announcement.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val announcement = getItem(position)
            // Set on every bind because a recycled holder keeps earlier settings; long titles are
            // cut to two lines.
            holder.tv_description.maxLines = 2
            holder.tv_description.text = announcement.title
            // The listener captures this bind's announcement, and rebinding the holder replaces
            // it, so a tap opens the item currently shown.
            holder.li_detail.setOnClickListener {
                val activity = context as HomeActivity
                val intent = Intent(activity, AnnouncementDetailActivity::class.java)
                // event_id is read from the activity when the row is tapped, not when it is bound.
                intent.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
                intent.putExtra(Constant.KEY_ANNOUNCEMENT_ID, announcement.id)
                // Opened from a notification: the detail screen replaces the home screen
                if (Api.FROM_NOTIFICATION) {
                    intent.putExtra(Constant.KEY_COME_FROM, "notification")
                    activity.startActivity(intent)
                    activity.finish()
                }else{
                    // This value marks a normal in-app launch; the home activity is not finished
                    // and stays below the detail screen.
                    intent.putExtra(Constant.KEY_COME_FROM, "app")
                    activity.startActivity(intent)
                }
            }
        } else if (holder is HeaderViewHolder) {
            holder.img_logo.setImageResource(R.drawable.ic_announcement)
            holder.tv_name.text = context.getString(R.string.announcement)
        } else if (holder is FooterViewHolder) {
            // The footer switches fragments inside HomeActivity instead of starting a new
            // activity.
            holder.tv_see_all.setOnClickListener {
                val activity = context as HomeActivity
                activity.showFragment(Constant.ANNOUNCEMENT_SCREEN)
            }
        }
    }

}
