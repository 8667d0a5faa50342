/*
 * Shows each Comment in commentList as a row_comment row with its text, author name and a profile
 * image loaded through Api.roundImage. The row count equals commentList.size, and position indexes
 * the list directly with no header or footer offset.
 */
package com.alvofen.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alvofen.R
import com.alvofen.classes.Api
import com.alvofen.modal.Comment

import java.util.ArrayList

class CommentAdapter(val context: Context, val commentList: ArrayList<Comment>) : RecyclerView.Adapter<CommentAdapter.ItemViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_comment = itemView.findViewById<TextView>(R.id.tv_comment)
        val tv_company = itemView.findViewById<TextView>(R.id.tv_company)
        val img_profile = itemView.findViewById<ImageView>(R.id.img_profile)
        val tv_name = itemView.findViewById<TextView>(R.id.tv_name)
    }

    /**
     * Inflates with the parent's context rather than the context field; attachToRoot is false so
     * RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_comment, parent, false)
        return ItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The count is read from the list each time RecyclerView asks, but changes to commentList
        // show on screen only after the adapter is notified.
        return commentList.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val comment = commentList[position]
        holder.tv_comment.text = comment.text
        holder.tv_name.text = comment.userName
        Api.roundImage(comment.userImage, holder.img_profile)
    }
}
