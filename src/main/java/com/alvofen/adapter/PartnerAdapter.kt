/*
 * Shows a list of partners with name, title and image, and opens the partner detail screen on tap.
 * onCreateViewHolder inflates row_partner for each row, and onBindViewHolder fills it from
 * partnerList by position. The caller must notify the adapter after changing the shared list. It
 * sends the same extras as FeaturedPartnerAdapter but has no header or footer, so each position is
 * the list index itself.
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
import com.alvofen.modal.Partner

import java.util.ArrayList

class PartnerAdapter(val context: Context, val partnerList: ArrayList<Partner>) : RecyclerView.Adapter<PartnerAdapter.PartnerView>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PartnerView {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_partner, viewGroup, false)
        return PartnerView(v)
    }

    override fun getItemCount(): Int {
        return partnerList.size
    }

    /**
     * Finds the row's views once, when the holder is created, so binding on scroll skips the
     * lookups.
     */
    class PartnerView(view: View) : RecyclerView.ViewHolder(view) {
        var tv_company_name = view.findViewById<TextView>(R.id.tv_company_name)
        var tv_type = view.findViewById<TextView>(R.id.tv_type)
        var img_profile = view.findViewById<ImageView>(R.id.img_profile)
        var li_detail = view.findViewById<LinearLayout>(R.id.li_detail)
    }

    override fun onBindViewHolder(holder: PartnerView, position: Int) {
        val p = partnerList[position]
        holder.tv_company_name.text = p.companyName
        holder.tv_type.text = p.title

        // Api.showImage gets companyImage together with the row's ImageView, while
        // ExhibitorAdapter passes the exhibitor's image field instead.
        Api.showImage(p.companyImage, holder.img_profile)

        // Setting the listener on each bind replaces the previous item's listener on a recycled
        // row.
        holder.li_detail.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        val activity = context as HomeActivity
                        val i = Intent(activity, DetailActivity::class.java)
                        i.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
                        // The tapped partner's id goes with HomeActivity's event_id. The cast
                        // above holds only when context is a HomeActivity.
                        i.putExtra(Constant.KEY_ID, p.id)
                        i.putExtra(Constant.KEY_PAGE_TYPE, "partner")
                        activity.startActivity(i)
                    }
                }
        )

    }

}
