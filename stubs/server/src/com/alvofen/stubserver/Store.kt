// Stands in for the event server, which can't be had here: the stub server's data. It is read
// from seed.json and changed in memory by the requests, for as long as the server runs.
package com.alvofen.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** A file part of a multipart request: an uploaded profile photo, kept in memory. */
class Upload(val fileName: String, val bytes: ByteArray)

/**
 * The records are the JSONObjects of seed.json, changed in place. Paths in them ("files/x.png",
 * "uploads/x.jpg") are relative to the server's root URL. Callers hold the lock (see EventServer).
 */
class Store(seedFile: File) {
    private val seed = JSONObject(seedFile.readText())
    val about: String = seed.getString("about")
    val sponsor: JSONObject = seed.getJSONObject("sponsor")
    val users = objects(seed.getJSONArray("users")).toMutableList()
    val events = objects(seed.getJSONArray("events"))
    /** Issued token to its account; logout removes it. */
    val tokens = HashMap<String, JSONObject>()
    /** Uploaded photos by the file name they are served under (uploads/NAME). */
    val uploads = HashMap<String, Upload>()
    private var lastId = (users + comments()).maxOf { it.getInt("id") }

    init {
        // Seed comments name only their author; new ones are stored with the name and photo too.
        for (c in comments()) if (!c.has("user_name")) {
            val u = users.first { it.getInt("id") == c.getInt("user_id") }
            c.put("user_name", name(u)).put("user_image", u.optString("image"))
        }
    }

    private fun comments() = events.flatMap { list(it, "announcements") }.flatMap { list(it, "comments") }

    fun user(email: String) = users.find { it.getString("email").equals(email.trim(), ignoreCase = true) }

    fun newToken(u: JSONObject) = UUID.randomUUID().toString().also { tokens[it] = u }

    fun register(p: Map<String, String>): JSONObject {
        val u = JSONObject().put("id", ++lastId).put("email", p["email"].orEmpty().trim())
        for (k in listOf("password", "first_name", "last_name", "mobile", "company_name", "position")) u.put(k, p[k].orEmpty())
        u.put("is_email", 1).put("is_mobile", 1).put("image", "").put("events", JSONArray())
        users.add(u)
        return u
    }

    fun event(id: Int) = events.find { it.getInt("id") == id }

    /** The events the account attends, the last added first. */
    fun eventsOf(u: JSONObject) = ints(u.getJSONArray("events")).mapNotNull { event(it) }

    fun attends(u: JSONObject, e: JSONObject) = e.getInt("id") in ints(u.getJSONArray("events"))

    fun addEvent(u: JSONObject, e: JSONObject) {
        u.put("events", JSONArray(listOf(e.getInt("id")) + ints(u.getJSONArray("events"))))
    }

    fun attendees(e: JSONObject) = users.filter { attends(it, e) }

    fun addComment(a: JSONObject, u: JSONObject, text: String): JSONObject {
        val c = JSONObject().put("id", ++lastId).put("text", text)
            .put("date", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
            .put("user_id", u.getInt("id")).put("user_name", name(u)).put("user_image", u.optString("image"))
        (a.optJSONArray("comments") ?: JSONArray().also { a.put("comments", it) }).put(c)
        return c
    }

    /** Keeps the photo and makes it the account's picture; gives its path. */
    fun savePhoto(u: JSONObject, photo: Upload): String {
        val name = "photo${++lastId}." + photo.fileName.substringAfterLast('.', "jpg").lowercase()
        uploads[name] = photo
        u.put("image", "uploads/$name")
        return "uploads/$name"
    }

    companion object {
        fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
        fun ints(a: JSONArray) = (0 until a.length()).map { a.getInt(it) }
        /** The records under [key], none when the key is missing. */
        fun list(o: JSONObject, key: String) = objects(o.optJSONArray(key) ?: JSONArray())
        fun name(u: JSONObject) = (u.optString("first_name") + " " + u.optString("last_name")).trim()
    }
}
