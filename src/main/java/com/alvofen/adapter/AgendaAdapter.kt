/*
 * Binds agenda entries to rows of a HFRecyclerView, inflating item rows and a footer row. Tapping
 * an item opens DetailActivity with the event id, the agenda id and the page type "agenda"; the
 * footer opens pdfUrl in a browser, or is hidden when pdfUrl is empty. Both click handlers cast
 * context to HomeActivity, so the adapter needs a HomeActivity context, whose event_id the item
 * handler reads.
 */
package com.alvofen.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.DetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.customviews.headerfooter.HFRecyclerView
import com.alvofen.customviews.shadow.ShadowView
import com.alvofen.modal.Agenda

import java.util.ArrayList

class AgendaAdapter(val context: Context, val pdfUrl: String, val agendaList: ArrayList<Agenda>) : HFRecyclerView<Agenda>(agendaList, false, true) {

    override fun getItemView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_agenda, parent, false)
        return ItemViewHolder(view)
    }

    override fun getHeaderView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    override fun getFooterView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_agenda_pdf, parent, false)
        return FooterViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder){
            // position indexes agendaList directly, with no offset for a header row.
            val agenda = agendaList.get(position)
            holder.tv_name.setText(agenda.name)
            holder.tv_date.setText(agenda.date)
            holder.tv_duration.setText(agenda.duration)

            holder.li_detail.setOnClickListener {
                // The cast throws ClassCastException when the adapter was built with any other
                // context.
                val context = context as HomeActivity
                val intent = Intent(context, DetailActivity::class.java)
                intent.putExtra(Constant.KEY_EVENT_ID,context.event_id)
                intent.putExtra(Constant.KEY_ID,agenda.id)
                intent.putExtra(Constant.KEY_PAGE_TYPE,"agenda")
                context.startActivity(intent)
            }
        }else if (holder is FooterViewHolder){

            // An empty URL hides the whole footer card, so no PDF link is shown.
            if (pdfUrl==""){
                holder.shadow_parent.visibility = View.GONE
            }else{
                holder.li_pdf.setOnClickListener(View.OnClickListener {
                    val activity = context as HomeActivity

                    val lowerUrl = pdfUrl.toLowerCase()
                    if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")){
                        Toast.makeText(activity, activity.getString(R.string.invalid_url), Toast.LENGTH_SHORT).show()
                    }else{
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl))
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(browserIntent)
                    }
                })
            }

        }
    }

    /**
     * Child views are looked up once per inflated row and reused on each rebind.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_name = itemView.findViewById<TextView>(R.id.tv_name)
        var tv_date = itemView.findViewById<TextView>(R.id.tv_date)
        var tv_duration = itemView.findViewById<TextView>(R.id.tv_duration)
        var li_detail = itemView.findViewById<LinearLayout>(R.id.li_detail)
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val li_pdf = itemView.findViewById<LinearLayout>(R.id.li_pdf)
        val shadow_parent = itemView.findViewById<ShadowView>(R.id.shadow_parent)

    }
}
