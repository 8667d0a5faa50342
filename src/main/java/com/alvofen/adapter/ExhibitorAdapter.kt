/*
 * Shows exhibitors as rows with company name, title and image, and opens a detail screen for the
 * one tapped. The RecyclerView gets row views from onCreateViewHolder, then onBindViewHolder fills
 * each row from exhibitorList by position. The adapter holds the caller's list by reference, so
 * the caller must notify the adapter after changing it. A tap casts context to HomeActivity and
 * sends that activity's event_id, the exhibitor id and the page type "exhibitor".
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
import com.alvofen.modal.Exhibitor

import java.util.ArrayList

class ExhibitorAdapter(val context: Context, val exhibitorList: ArrayList<Exhibitor>) : RecyclerView.Adapter<ExhibitorAdapter.ExhibitorView>() {

    /**
     * The view type i is ignored because every row uses the same layout. Attaching the view is
     * left to the RecyclerView, hence the false argument.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ExhibitorView {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_exhibitor, viewGroup, false)
        return ExhibitorView(v)
    }

    override fun getItemCount(): Int {
        return exhibitorList.size
    }

    /**
     * Looks up the row's views once, when the holder is created, so that binding does not repeat
     * findViewById on every scroll.
     */
    class ExhibitorView(view: View) : RecyclerView.ViewHolder(view) {
        var tv_company_name = view.findViewById<TextView>(R.id.tv_company_name)
        var tv_type = view.findViewById<TextView>(R.id.tv_type)
        var li_detail = view.findViewById<LinearLayout>(R.id.li_detail)
        var img_profile = view.findViewById<ImageView>(R.id.img_profile)
    }

    override fun onBindViewHolder(holder: ExhibitorView, position: Int) {
        val exhibitor = exhibitorList[position]
        holder.tv_company_name.text = exhibitor.companyName
        holder.tv_type.text = exhibitor.title

        Api.showImage(exhibitor.image, holder.img_profile)

        // A new listener is set on every bind and replaces the one left from the row's previous
        // item, so a recycled row opens the exhibitor it now shows.
        holder.li_detail.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        val activity = context as HomeActivity
                        val i = Intent(activity, DetailActivity::class.java)
                        i.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
                        i.putExtra(Constant.KEY_ID, exhibitor.id)
                        // The page type string is the only extra that sets these ids apart from
                        // the partner ids the partner adapters send under the same keys.
                        i.putExtra(Constant.KEY_PAGE_TYPE, "exhibitor")
                        activity.startActivity(i)
                    }
                }
        )
    }
}
