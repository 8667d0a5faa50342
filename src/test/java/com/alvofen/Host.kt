package com.alvofen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvofen.classes.Api
import com.alvofen.stubserver.EventServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Plays the Android host for the tests and the start command: starts the stub event server and
 * points app.url at it, starts activities from their intents, runs the main looper (posted work,
 * delays and the HTTP client's callbacks) and follows the activities that the app starts.
 */
object Host {
    lateinit var server: EventServer
    private val stack = ArrayList<ActivityController<out Activity>>()

    /** Intents the app started that are not this app's screens (browser, camera, picker...). */
    val outside = ArrayList<Intent>()

    val current: Activity get() = stack.last().get()

    fun begin(prefs: Map<String, String> = emptyMap(), minVersion: String = "1.0") {
        server = EventServer(minVersion).start()
        System.setProperty("app.url", server.url)
        Config.init()
        Api.API_STATUS = false
        Api.SHOW_PROGRESS = true
        Api.FROM_NOTIFICATION = false
        Api.CROP_DONE = false
        prefs.forEach { (k, v) -> Api.saveData(RuntimeEnvironment.getApplication(), k, v) }
    }

    /** Lets the requests still out be answered, so that none reaches the next test, then stops. */
    fun end() {
        repeat(100) { if (Api.API_STATUS) run(50) }
        stack.clear()
        outside.clear()
        server.stop()
    }

    /** Posts form fields to the stub server as the app does; its answer. */
    fun post(name: String, vararg fields: Pair<String, String>): JSONObject {
        val c = URL(server.url + name).openConnection() as HttpURLConnection
        c.doOutput = true
        val body = (fields.toList() + ("a_ver" to "1.2")).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Signs in with the server's login and saves the session as LoginActivity.login_callback does; the token. */
    fun signIn(email: String = "anna@example.com", password: String = "anna1234"): String {
        val answer = post("login", "email" to email, "password" to password)
        val user = answer.getJSONObject("user_info")
        val saved = mapOf(Constant.PREF_TOKEN to answer.getString("token"), Constant.PREF_USER_ID to user.getInt("id").toString(),
            Constant.PREF_NAME to user.getString("name"), Constant.PREF_EMAIL to user.getString("email"), Constant.PREF_IMAGE to user.getString("image"))
        saved.filterValues { it != "" }.forEach { (k, v) -> Api.saveData(RuntimeEnvironment.getApplication(), k, v) }
        return answer.getString("token")
    }

    fun launch(intent: Intent): Activity {
        if (stack.isNotEmpty() && !current.isFinishing) stack.last().pause().stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
        return current
    }

    fun launch(cls: Class<out Activity>, vararg extras: Pair<String, String>): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return launch(intent)
    }

    /** Starts the screens the app asked for and drops finished ones, resuming the one below. */
    private fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            if (intent.component?.packageName == "com.alvofen") launch(intent) else outside.add(intent)
        }
        var resume = false
        while (stack.isNotEmpty() && current.isFinishing) {
            stack.removeAt(stack.size - 1)
            resume = true
        }
        if (resume && stack.isNotEmpty()) stack.last().restart().resume()
    }

    /** Runs the app for about [ms] of real time, the clock moving with it. */
    fun run(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        follow()
        Thread.sleep(10)
    }

    /** Runs the app until [done] holds, or fails after ten seconds. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return
        }
        fail("timed out waiting for $what")
    }

    /** The shown texts of a view tree, in order. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
