/*
 * Shows the home screen and navigation drawer for one event, and needs a non-empty event id in the
 * launching intent's extras. Each callback method here reads a reply from the shared Api.RESPONSE
 * or forwards to a fragment, so the activity registers itself in Api.activity. Drawer items either
 * start other activities or swap a screen fragment into main_frame through showFragment. showHome
 * switches between the home scroll view and that frame, and home_showing records which one is
 * visible. A get_*_callback method may run only after showFragment has created its fragment,
 * because the lateinit field it forwards to is set only there.
 */
package com.alvofen.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.adapter.AnnouncementAdapter
import com.alvofen.adapter.FeaturedPartnerAdapter
import com.alvofen.classes.Api
import com.alvofen.fragments.AgendaFragment
import com.alvofen.fragments.AnnouncementFragment
import com.alvofen.fragments.DelegatesFragment
import com.alvofen.fragments.ExhibitorFragment
import com.alvofen.fragments.MapDownloadFragment
import com.alvofen.fragments.PartnersFragment
import com.alvofen.fragments.SpeakersFragment
import com.alvofen.modal.Announcement
import com.alvofen.modal.Partner

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // True while sc_home_view is visible. Only showHome changes it, and onBackPressed reads it to
    // decide whether back returns to home or leaves the activity.
    var home_showing = true
    // Each fragment callback below sets this back to true before it forwards the reply.
    var request_enable = true
    // Event id from the launching intent. It is reused every time the home content is reloaded,
    // from the back button or from the Home drawer item.
    var event_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)

        // Registered here and again in onResume, so Api.activity points back to this screen after
        // other screens have run.
        Api.activity = this@HomeActivity

        // Links the drawer to the toolbar's navigation icon. syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // The support action bar exists because setSupportActionBar(toolbar) ran above.
        supportActionBar!!.setTitle(R.string.home)

        // A missing extras bundle and an empty or null KEY_EVENT_ID both lead to the toast and
        // finish(). finish() does not end onCreate, so the menu and listener setup below still
        // runs.
        if (intent.extras != null) {
            if (!intent.extras!!.getString(Constant.KEY_EVENT_ID).isNullOrEmpty()) {
                // The isNullOrEmpty check above means the value is non-null here.
                event_id = intent.extras!!.getString(Constant.KEY_EVENT_ID)!!

                // Home content is not built here. event_detail_callback builds it from
                // Api.RESPONSE.
                Api.getEventDetail(this@HomeActivity, event_id)
            } else {
                Toast.makeText(this@HomeActivity, "Event id required", Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this@HomeActivity, "Event id required", Toast.LENGTH_SHORT).show()
            finish()
        }

        val navigationMenu = nav_view.menu
        val home_menu = navigationMenu.findItem(R.id.nav_home)
        // Marks Home as the selected drawer item when the activity first opens.
        home_menu.isChecked = true

        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            // Called repeatedly while the drawer moves, so the keyboard is hidden before the
            // drawer covers the screen. Any exception is swallowed so that a keyboard failure
            // cannot break the drawer.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                try {
                    // Hide keyboard
                    Api.hideSoftKeyboard(this@HomeActivity)
                } catch (e: Exception) {
                }

            }

            override fun onDrawerOpened(drawerView: View) {

            }

            override fun onDrawerClosed(drawerView: View) {

            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })
    }

    // Refreshes Api.activity and the drawer header each time the screen returns. The header then
    // reflects any stored preference changes made while it was in the background.
    override fun onResume() {
        super.onResume()
        Api.activity = this@HomeActivity
        updateLeftMenu()
    }

    // Fills drawer header view 0 with the stored image, name and email from preferences.
    fun updateLeftMenu() {

        val header = nav_view.getHeaderView(0)
        val img_user = header.findViewById<View>(R.id.img_user) as ImageView
        val tv_user_name = header.findViewById<View>(R.id.tv_user_name) as TextView
        val tv_user_mail = header.findViewById<View>(R.id.tv_user_mail) as TextView

        Api.roundLeftMenuImage(Api.getData(this, Constant.PREF_IMAGE), img_user)
        tv_user_name.text = Api.getData(this, Constant.PREF_NAME)
        tv_user_mail.text = Api.getData(this, Constant.PREF_EMAIL)

    }

    // Back has a priority order. An open drawer closes first. Next, a notification launch goes to
    // EventActivity. Next, a fragment screen goes back to home. Otherwise the default back
    // behavior leaves the activity.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else if (Api.FROM_NOTIFICATION) {

            // The flag is cleared before leaving, so the notification path runs only once.
            Api.FROM_NOTIFICATION = false

            val intent = Intent(this@HomeActivity, EventActivity::class.java)
            startActivity(intent)
            finish()

        } else if (!home_showing) {

            supportActionBar!!.setTitle(R.string.home)

            val navigationMenu = nav_view.menu
            val home_menu = navigationMenu.findItem(R.id.nav_home)
            home_menu.isChecked = true

            // Returning home reloads the event detail instead of calling showHome directly. On
            // success event_detail_callback calls showHome(true), which also removes the
            // fragments.
            Api.getEventDetail(this@HomeActivity, event_id)
        } else {

            // Stored in the shared Api state before the default back handling finishes this
            // activity.
            Api.COME_FROM = "HomeActivity"

            super.onBackPressed()
        }
    }

    // Selects a drawer item from code through the same path as a tap. rid must exist in the nav
    // menu: findItem returns null otherwise, and setting isChecked then throws.
    fun selectNavigationMenu(rid: Int) {
        val navigationMenu = nav_view.menu
        val menu = navigationMenu.findItem(rid)
        menu.isChecked = true
        onNavigationItemSelected(menu)
    }

    // Every branch falls through to closing the drawer, and returning true keeps the chosen item
    // shown as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_about -> {

                val intent = Intent(this@HomeActivity, AboutActivity::class.java)
                startActivity(intent)

            }
            R.id.nav_agenda -> {

                showFragment(Constant.AGENDA_SCREEN)

            }
            R.id.nav_delegates -> {

                showFragment(Constant.DELEGATES_SCREEN)

            }
            R.id.nav_exhibitor -> {

                showFragment(Constant.EXHIBITOR_SCREEN)

            }
            R.id.nav_home -> {

                supportActionBar!!.setTitle(R.string.home)
                // The reload is posted 200 ms later on the main thread, so the drawer close at the
                // end of this method starts first.
                Handler().postDelayed(
                        {
                            Api.getEventDetail(this@HomeActivity, event_id)
                        }, 200
                )

            }
            R.id.nav_logout -> {

                // Set again here because logout_callback builds its intent from Api.activity.
                Api.activity = this@HomeActivity
                Api.areYouSureLogout(this@HomeActivity)

            }
            R.id.nav_map_download -> {

                showFragment(Constant.MAP_DOWNLOAD_SCREEN)

            }
            R.id.nav_partners -> {

                showFragment(Constant.PARTNER_SCREEN)

            }
            R.id.nav_profile -> {

                val intent = Intent(this@HomeActivity, ProfileActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_speakers -> {

                showFragment(Constant.SPEAKER_SCREEN)

            }
            // Leaves this activity either way. Only the notification case starts EventActivity
            // explicitly, and it clears the flag first.
            R.id.nav_switch -> {

                Api.COME_FROM = "HomeActivity"

                if (Api.FROM_NOTIFICATION) {

                    Api.FROM_NOTIFICATION = false

                    val intent = Intent(this@HomeActivity, EventActivity::class.java)
                    startActivity(intent)
                    finish()

                } else {

                    finish()

                }
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    // Showing home also removes all fragments, so no screen fragment remains in the hidden frame.
    fun showHome(show: Boolean) {
        home_showing = show
        if (show) {

            sc_home_view.visibility = View.VISIBLE
            main_frame.visibility = View.GONE

            removeAllFragment()

        } else {

            sc_home_view.visibility = View.GONE
            main_frame.visibility = View.VISIBLE

        }
    }

    // These fields are assigned only in showFragment, and each call replaces the field with a new
    // instance. A callback that forwards to a screen never shown throws
    // UninitializedPropertyAccessException.
    lateinit var exhibitorFragment: ExhibitorFragment
    lateinit var delegatesFragment: DelegatesFragment
    lateinit var partnersFragment: PartnersFragment
    lateinit var agendaFragment: AgendaFragment
    lateinit var speakersFragment: SpeakersFragment
    lateinit var mapDownloadFragment: MapDownloadFragment
    lateinit var announcementFragment: AnnouncementFragment

    // Intercepts a touch while the list is being dragged. Returning false in other states leaves
    // taps to the item views.
    val dragging_touch_listener = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
            return rv!!.scrollState == RecyclerView.SCROLL_STATE_DRAGGING
        }
    }

    // Reads the event-detail reply from Api.RESPONSE. A missing JSON key throws a JSONException,
    // which the catch below shows in an error dialog with the exception text.
    fun event_detail_callback() {
        try {
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {

                // Response success
                showHome(true)

                val data = Api.RESPONSE.getJSONObject("event_info")

                // Set Event logo
                val image = data.getString("image")
                Api.showImage(image, img_event_logo)

                // Show Event-Home sponsor image
                var sponsor = Api.getSponsor(this@HomeActivity)
                // With an empty sponsor image, no sponsor image is shown and no click listener is
                // attached.
                if (sponsor.image != "") {

                    // Show Sponsor Image
                    Api.showSponsorImage(sponsor.image, img_sponsor)

                    // Open Url in Browser
                    img_sponsor.setOnClickListener {
                        // The URL is checked at click time from the captured sponsor. A click with
                        // an empty URL does nothing.
                        if (sponsor.url != "") {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.url))
                            // NEW_TASK opens the browser in its own task.
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(browserIntent)
                        }
                    }
                }

                // New lists are built on every call, so a reload replaces the old contents rather
                // than appending to them.
                var announcement_list = ArrayList<Announcement>()
                var partner_list = ArrayList<Partner>()

                // announcement
                val announcements = Api.RESPONSE.getJSONArray("announcement")
                // An empty list hides the view, but the adapter below is still set, with an empty
                // list; a later reload with announcements shows it again.
                if (announcements.length() == 0) {

                    rv_announcement.visibility = View.GONE

                } else {

                    rv_announcement.visibility = View.VISIBLE
                    for (i in 0 until announcements.length()) {

                        val announcementObj = announcements.getJSONObject(i)

                        val id = announcementObj.getString("id")
                        val title = announcementObj.getString("title")
                        val date = announcementObj.getString("date")

                        announcement_list.add(Announcement(id, title, date))

                    }

                }

                // A new layout manager and adapter are created on each reload. stackFromEnd false
                // keeps the first item at the top.
                val manager = LinearLayoutManager(this)
                manager.stackFromEnd = false
                // Tells the RecyclerView that its own size does not change with the adapter
                // contents.
                rv_announcement.setHasFixedSize(true)
                rv_announcement.layoutManager = manager
                val adapter = AnnouncementAdapter(this, announcement_list)
                rv_announcement.adapter = adapter

                // While the list is being dragged, touches are claimed here so item views don't
                // receive them. Otherwise touches pass through to the items. Each reload adds the
                // one listener again only after removing it, so listeners don't pile up.
                rv_announcement.removeOnItemTouchListener(dragging_touch_listener)
                rv_announcement.addOnItemTouchListener(dragging_touch_listener)


                // Partners
                val partners = Api.RESPONSE.getJSONArray("partners")
                // Uses the same pattern as announcements: an empty array hides the list but still
                // sets an empty adapter.
                if (partners.length() == 0) {

                    rv_featured_partners.visibility = View.GONE

                } else {

                    rv_featured_partners.visibility = View.VISIBLE
                    for (i in 0 until partners.length()) {

                        val partnerObj = partners.getJSONObject(i)

                        val id = partnerObj.getString("id")
                        val company_name = partnerObj.getString("company_name")
                        val image = partnerObj.getString("image")
                        val title = partnerObj.getString("title")

                        // Only id, company_name, image and title come from the reply. The five
                        // fields between them are filled with empty strings.
                        partner_list.add(Partner(id, company_name, image, "", "", "", "", "", title))

                    }

                }

                val partner_manager = LinearLayoutManager(this)
                partner_manager.stackFromEnd = false
                rv_featured_partners.setHasFixedSize(true)
                rv_featured_partners.layoutManager = partner_manager
                val partner_adapter = FeaturedPartnerAdapter(this, partner_list)
                rv_featured_partners.adapter = partner_adapter

                // Both lists share one listener object. Removing it first keeps repeated reloads
                // from adding it twice.
                rv_featured_partners.removeOnItemTouchListener(dragging_touch_listener)
                rv_featured_partners.addOnItemTouchListener(dragging_touch_listener)

            } else {

                // On a non-success status, the server's MESSAGE is shown and the home views are
                // left as they were.
                Api.alertBox(this@HomeActivity, getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))

            }

        } catch (e: Exception) {

            Api.alertBox(this@HomeActivity, getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }

    // Each callback below follows the same pattern: it resets request_enable, then hands the reply
    // to that screen's current fragment instance.
    fun get_announcement_callback() {
        request_enable = true
        announcementFragment.get_announcement_callback()
    }

    fun get_exhibitors_callback() {
        request_enable = true
        exhibitorFragment.get_exhibitors_callback()
    }

    fun get_agenda_callback() {
        request_enable = true
        agendaFragment.get_agenda_callback()
    }

    fun get_partners_callback() {
        request_enable = true
        partnersFragment.get_partners_callback()
    }

    fun get_delegates_callback() {
        request_enable = true
        delegatesFragment.get_delegates_callback()
    }

    fun get_speakers_callback() {
        request_enable = true
        speakersFragment.get_speakers_callback()
    }

    fun map_download_callback() {
        request_enable = true
        mapDownloadFragment.map_download_callback()
    }

    // Fragment currently shown in the main frame
    fun currentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.main_frame)
    }

    // Removes every fragment the manager holds, each in its own transaction. The commits are
    // asynchronous, so the fragments are gone only after the pending transactions run, not when
    // this method returns.
    fun removeAllFragment() {
        val fragment_manager = supportFragmentManager
        fragment_manager.fragments.forEach {
            if (it != null) fragment_manager.beginTransaction().remove(it).commit()
        }
    }

    // The "position" argument is the number of fragments held by the current fragment's manager,
    // or 1 when the frame is empty. For example, a frame holding one fragment gives 1, the same as
    // the empty case, while a second pending fragment would give 2.
    fun showFragment(view: String) {
        val fragment = currentFragment()
        val bundle = Bundle()

        if (fragment != null) {

            val manager = fragment.fragmentManager
            val frag_cnt = manager.fragments.size
            bundle.putInt("position", frag_cnt)

        } else {

            bundle.putInt("position", 1)

        }

        // Every screen other than HOME_SCREEN hides home first. An unrecognized view string
        // therefore leaves home hidden and adds nothing to the frame.
        if (view != Constant.HOME_SCREEN) {
            showHome(false)
        }

        if (view == Constant.HOME_SCREEN) {

            supportActionBar!!.setTitle(R.string.home)
            showHome(true)

        } else if (view == Constant.EXHIBITOR_SCREEN) {

            supportActionBar!!.setTitle(R.string.exhibitors)

            // Each call creates a new fragment. replace removes whatever main_frame held, and the
            // screen constant is used as the tag.
            exhibitorFragment = ExhibitorFragment()
            exhibitorFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, exhibitorFragment, Constant.EXHIBITOR_SCREEN)
                    .commit()

        } else if (view == Constant.DELEGATES_SCREEN) {

            supportActionBar!!.setTitle(R.string.delegates)

            delegatesFragment = DelegatesFragment()
            delegatesFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, delegatesFragment, Constant.DELEGATES_SCREEN)
                    .commit()

        } else if (view == Constant.PARTNER_SCREEN) {

            supportActionBar!!.setTitle(R.string.partners)

            partnersFragment = PartnersFragment()
            partnersFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, partnersFragment, Constant.PARTNER_SCREEN)
                    .commit()

        } else if (view == Constant.AGENDA_SCREEN) {

            supportActionBar!!.setTitle(R.string.agenda)

            agendaFragment = AgendaFragment()
            agendaFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, agendaFragment, Constant.AGENDA_SCREEN)
                    .commit()

        } else if (view == Constant.SPEAKER_SCREEN) {

            supportActionBar!!.setTitle(R.string.speakers)

            speakersFragment = SpeakersFragment()
            speakersFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, speakersFragment, Constant.SPEAKER_SCREEN)
                    .commit()

        } else if (view == Constant.MAP_DOWNLOAD_SCREEN) {

            supportActionBar!!.setTitle(R.string.download_map_layout)

            mapDownloadFragment = MapDownloadFragment()
            mapDownloadFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, mapDownloadFragment, Constant.MAP_DOWNLOAD_SCREEN)
                    .commit()

        } else if (view == Constant.ANNOUNCEMENT_SCREEN) {

            supportActionBar!!.setTitle(R.string.announcement)

            announcementFragment = AnnouncementFragment()
            announcementFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_frame, announcementFragment, Constant.ANNOUNCEMENT_SCREEN)
                    .commit()

        }

    }

    // Clears all stored preferences and the notification flag, then opens login. finishAffinity
    // closes this activity and those below it in the task, so back cannot return to an event
    // screen.
    fun logout_callback() {

        Api.clearAllPreferences(this@HomeActivity)
        Api.FROM_NOTIFICATION = false

        // Uses Api.activity as the context, which onNavigationItemSelected set to this activity
        // before asking for confirmation.
        val intent = Intent(Api.activity, LoginActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }
}
