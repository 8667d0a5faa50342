/*
 * Shows partners in a list with a header row and a footer row, built on HFRecyclerView. The three
 * get*View methods each inflate a layout and wrap it in their own holder class. onBindViewHolder
 * tells the rows apart by that holder class. Items show name, title and image and open the
 * partner's detail screen. The header shows a fixed icon and caption. The footer's link switches
 * HomeActivity to its partners menu entry. Every click handler casts context to HomeActivity, so
 * the adapter must be created with that activity.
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
import com.alvofen.activities.DetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.customviews.headerfooter.HFRecyclerView
import com.alvofen.modal.Partner

import java.util.ArrayList

class FeaturedPartnerAdapter(val context: Context, val partnerList: ArrayList<Partner>) : HFRecyclerView<Partner>(partnerList, true, true) {

    override fun getItemView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_partners, parent, false)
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

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // getItem comes from HFRecyclerView and gets the adapter position unchanged, so that
            // class is what maps it to an entry of partnerList.
            val p = getItem(position)
            // Visibility is reset on each bind, so the image shows even if this recycled view was
            // hidden before.
            holder.img_profile.visibility = View.VISIBLE
            holder.tv_company_name.text = p.companyName
            holder.tv_type.text = p.title

            Api.showImage(p.companyImage, holder.img_profile)

            holder.li_detail.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(it: View?) {
                            val activity = context as HomeActivity
                            val i = Intent(activity, DetailActivity::class.java)
                            i.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
                            i.putExtra(Constant.KEY_ID, p.id)
                            // Sends the same extras and page type as PartnerAdapter, so a partner
                            // opens the same detail screen from either list.
                            i.putExtra(Constant.KEY_PAGE_TYPE, "partner")
                            activity.startActivity(i)
                        }
                    }
            )

        } else if (holder is HeaderViewHolder) {
            // The header's icon and caption are fixed resources rather than data, so they are the
            // same no matter which partners are in the list.
            holder.img_logo.setImageResource(R.drawable.ic_partner)
            holder.tv_name.text = context.getString(R.string.featured_partners)
            // Header consumes clicks without doing anything
            holder.li_parent.setOnClickListener {

            }
        } else if (holder is FooterViewHolder) {
            holder.tv_see_all.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(it: View?) {
                            val activity = context as HomeActivity
                            // The footer does not start a new activity. It asks HomeActivity to
                            // select nav_partners in its own navigation menu.
                            activity.selectNavigationMenu(R.id.nav_partners)
                        }
                    }
            )
        }
    }

    /**
     * onBindViewHolder branches on these three holder classes. A new kind of row needs its own
     * holder class and its own branch there, or it will be left unbound.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val li_parent = itemView.findViewById<LinearLayout>(R.id.li_parent)
        val img_logo = itemView.findViewById<ImageView>(R.id.img_logo)
        val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_see_all = itemView.findViewById<TextView>(R.id.tv_see_all)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img_profile = itemView.findViewById<ImageView>(R.id.img_profile)
        val tv_company_name = itemView.findViewById<TextView>(R.id.tv_company_name)
        val tv_type = itemView.findViewById<TextView>(R.id.tv_type)
        val li_detail = itemView.findViewById<LinearLayout>(R.id.li_detail)
    }
}
