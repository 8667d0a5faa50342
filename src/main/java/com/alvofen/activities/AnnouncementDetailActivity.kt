/*
 * Shows one announcement with its comments loaded page by page, and lets the user post a comment.
 * onCreate reads the event and announcement ids from the intent extras and asks for page 0. The
 * scroll listener asks for later pages as the list nears its end. The two callback methods read
 * the reply from the shared Api.RESPONSE. request_enable lets only one detail request run at a
 * time: getAnnouncementDetail clears it and each callback sets it again. Api.FROM_NOTIFICATION
 * decides where back navigation leads.
 */
package com.alvofen.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MenuItem
import android.widget.Toast

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.adapter.CommentAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Announcement
import com.alvofen.modal.Comment

import kotlinx.android.synthetic.main.activity_announcement_detail.*

import org.json.JSONArray

class AnnouncementDetailActivity : AppCompatActivity() {
    var event_id = ""
    var announcement_id = ""
    /**
     * Zero-based index of the comment page most recently asked for; total_page holds the page
     * count from the latest successful reply.
     */
    var request_page = 0
    var total_page = 0
    /**
     * False while a detail request is running; any further page request is dropped until a
     * callback sets it back to true.
     */
    var request_enable = true
    /**
     * Collects comments across every loaded page; it is replaced with a new list only when page 0
     * arrives.
     */
    var comment_list = ArrayList<Comment>()
    lateinit var adapter: CommentAdapter
    var comment_array = JSONArray()
    lateinit var manager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_detail)
        Api.activity = this
        Api.setupUI(findViewById(R.id.parent), this)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setTitle(R.string.announcement)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        manager = LinearLayoutManager(this)
        // Items fill from the top, so page 0 comments appear first and later pages are added below
        // them.
        manager.stackFromEnd = false
        rv_comment.setHasFixedSize(false)
        rv_comment.layoutManager = manager
        if (intent.extras != null) {
            // The screen closes here only when both ids are empty strings; if just one is empty,
            // loading goes ahead.
            if (intent.extras!!.getString(Constant.KEY_EVENT_ID) == "" && intent.extras!!.getString(Constant.KEY_ANNOUNCEMENT_ID) == "") {
                Toast.makeText(this, "Event id & Announcement id required", Toast.LENGTH_SHORT).show()
                // finish() does not end onCreate, so the scroll and click listeners below are
                // still attached.
                finish()
            } else {
                event_id = intent.extras!!.getString(Constant.KEY_EVENT_ID)!!
                announcement_id = intent.extras!!.getString(Constant.KEY_ANNOUNCEMENT_ID)!!
                val come_from = intent.extras!!.getString(Constant.KEY_COME_FROM)
                // This is a shared flag, and goBack reads it to choose where back navigation goes.
                Api.FROM_NOTIFICATION = come_from == "notification"
                request_page = 0
                getAnnouncementDetail(request_page)
            }
        } else {
            Toast.makeText(this, "Event id & Announcement id required", Toast.LENGTH_SHORT).show()
            finish()
        }
        rv_comment.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = rv_comment.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItem = manager.findFirstVisibleItemPosition()
                // Load the next page once the list is within 10 items of its end
                if (!(firstVisibleItem + visibleItemCount >= totalItemCount - 10))
                    return
                // A page is asked for only if one remains: with total_page 3 and request_page 1, 2
                // < 3 and page 2 is requested, but at request_page 2 the test 3 < 3 fails.
                if ((request_page + 1 < total_page) && request_enable) {
                    request_page += 1
                    // Api reads this flag, so paging loads started by scrolling run without the
                    // progress display; it is set back to true right after the call.
                    Api.SHOW_PROGRESS = false
                    getAnnouncementDetail(request_page)
                    Api.SHOW_PROGRESS = true
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        img_post.setOnClickListener {
            val msg = et_message.text
            // An empty message does nothing, so no request is sent.
            if (msg.isEmpty())
                return@setOnClickListener
            Api.hideSoftKeyboard(this)
            Api.sendComment(event_id, announcement_id, msg.toString())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                goBack()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        goBack()
    }

    fun goBack() {
        // If the screen was opened from a notification, back opens HomeActivity for this event
        // instead of just closing.
        if (Api.FROM_NOTIFICATION) {
            startActivity(Intent(this, HomeActivity::class.java).putExtra(Constant.KEY_EVENT_ID, event_id))
            finish()
        } else {
            finish()
        }
    }

    fun getAnnouncementDetail(page: Int) {
        // Calls made while a request is running return at once, so they never start a second
        // request.
        if (!request_enable)
            return
        request_enable = false
        Api.getAnnouncementDetail(this, event_id, announcement_id, page)
    }

    fun announcement_detail_callback() {
        try {
            // This is reset first, so a failed reply or an exception below still lets later pages
            // be requested.
            request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                // org.json getString throws when a key is missing, so a success reply without
                // error_type goes to the catch block.
                if (Api.RESPONSE.getString("error_type") == "INVALID_ATTENDEE") {
                    Toast.makeText(this, Api.RESPONSE.getString(Constant.MESSAGE), Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this, EventActivity::class.java).putExtra(Constant.KEY_EVENT_ID, event_id))
                    finish()
                    return
                }
                if (Api.RESPONSE.getString("error_type") == "ANNOUNCEMENT_DELETED") {
                    Toast.makeText(this, Api.RESPONSE.getString(Constant.MESSAGE), Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this, HomeActivity::class.java).putExtra(Constant.KEY_EVENT_ID, event_id))
                    finish()
                    return
                }
                // This page count bounds the scroll listener's next-page test.
                total_page = Api.RESPONSE.getJSONObject("comments").getInt("total_page_count")
                // Page 0 starts the lists over and fills in the announcement text, which the
                // movement method makes scrollable.
                if (request_page == 0) {
                    comment_list = ArrayList()
                    comment_array = JSONArray()
                    val announcementObj = Api.RESPONSE.getJSONObject("announcements")
                    val item = Announcement(announcementObj.getString("id"), announcementObj.getString("title"), announcementObj.getString("date"))
                    tv_description.text = item.title
                    tv_description.movementMethod = ScrollingMovementMethod()
                }
                // Each page's list is added to the end of comment_list, after the comments already
                // loaded.
                comment_array = Api.RESPONSE.getJSONObject("comments").getJSONArray("list")
                for (i in 0 until comment_array.length()) {
                    val commentObj = comment_array.getJSONObject(i)
                    comment_list.add(Comment(commentObj.getString("id"), commentObj.getString("text"), commentObj.getString("date"), commentObj.getString("user_id"), commentObj.getString("user_name"), commentObj.getString("user_image")))
                }
                var myPosition = 0
                // For later pages the first visible item is kept, so the rebuilt adapter does not
                // move the view back to the top. Page 0 stays at position 0.
                if (request_page > 0) {
                    myPosition = manager.findFirstVisibleItemPosition()
                }
                // A new adapter is made over the whole collected list each time a page arrives.
                adapter = CommentAdapter(this, comment_list)
                rv_comment.adapter = adapter
                rv_comment.scrollToPosition(myPosition)

            } else {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(this, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            // When parsing fails, the page number is stepped back the same way as for an error
            // reply, so the same page is asked for again.
            if (request_page > 0) request_page--
            Api.alertBox(this, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }

    fun send_comment_callback() {
        try {
            // A reply to a posted comment also sets request_enable back to true.
            request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                // The input field is cleared only when the server accepted the comment, so text
                // that fails to post is kept.
                et_message.setText("")
                val commentObj = Api.RESPONSE.getJSONObject("comment")
                comment_list.add(Comment(commentObj.getString("id"), commentObj.getString("text"), commentObj.getString("date"), commentObj.getString("user_id"), commentObj.getString("user_name"), commentObj.getString("user_image")))
                // The new comment is appended to the list the current adapter already holds, so a
                // refresh is enough here; before any page has made an adapter, one is made here.
                if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                else { adapter = CommentAdapter(this, comment_list); rv_comment.adapter = adapter }
                Log.d("size", comment_list.size.toString())
                // Scrolls toward the end of the list, where the new comment was just added.
                rv_comment.smoothScrollToPosition(adapter.itemCount)
            } else {
                Api.alertBox(this, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            Api.alertBox(this, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }
}
