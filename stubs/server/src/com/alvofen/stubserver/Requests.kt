// Stands in for the event server, which can't be had here: answers each request name the app
// sends (classes/Api.kt) from the Store, after the version, token and inactive-account checks.
package com.alvofen.stubserver

import com.alvofen.stubserver.Store.Companion.list
import com.alvofen.stubserver.Store.Companion.name
import org.json.JSONArray
import org.json.JSONObject

/** The form fields of one request, and its file part when it has one. */
class Request(val params: Map<String, String>, val file: Upload?) {
    operator fun get(key: String) = params[key].orEmpty()
    fun int(key: String, default: Int = -1) = params[key]?.trim()?.toIntOrNull() ?: default
}

private typealias Open = (Request) -> JSONObject
private typealias Signed = (Request, JSONObject) -> JSONObject

class Requests(private val store: Store, @Volatile var minVersion: String) {
    /** "http://127.0.0.1:PORT/", set when the server starts; data paths are relative to it. */
    var root = ""

    private val open: Map<String, Open> = mapOf(
        "sponsor" to { _ -> ok().put("sponsor", pick(store.sponsor, "interval", "name", "url", "image")) },
        "login" to { r ->
            val u = store.user(r["email"])
            if (u == null || u.getString("password") != r["password"]) fail("The email or password is incorrect.")
            else signedIn(r, u)
        },
        "register" to { r ->
            when {
                r["email"].isBlank() || r["password"].isEmpty() -> fail("Email and password are required.")
                store.user(r["email"]) != null -> fail("An account with this email already exists.")
                r["password"] != r["password_confirmation"] -> fail("The passwords do not match.")
                else -> signedIn(r, store.register(r.params))
            }
        },
        "forgot_password" to { r ->
            if (store.user(r["email"]) == null) fail("No account uses this email address.")
            else ok("A link to reset your password has been sent to ${r["email"].trim()}.")
        })

    private val signed: Map<String, Signed> = mapOf(
        "logout" to { r, _ -> store.tokens.remove(r["token"]); ok("You have been logged out.") },
        "user/profile" to { _, u -> profile(u) },
        "user/profile_update" to { r, u -> update(r, u, "first_name", "last_name", "mobile", "company_name", "position") },
        "user/update_socials" to { r, u -> update(r, u, "linkedin", "twitter", "website") },
        "user/update_privacy" to { r, u ->
            for (k in listOf("is_email", "is_mobile")) r.params[k]?.let { u.put(k, if (it.trim() == "1") 1 else 0) }
            profile(u)
        },
        "user/update_image" to { r, u ->
            r.file?.let { ok().put("image", url(store.savePhoto(u, it))) } ?: fail("No image was sent.")
        },
        "event/get_list" to { r, u ->
            paged(r, "page_no", store.eventsOf(u), "events_list", "You have not added any event yet.") { eventItem(it) }
        },
        "event/add" to { r, u ->
            val e = store.events.find { it.getString("code").equals(r["event_code"].trim(), ignoreCase = true) }
            when {
                e == null -> fail("No event has this code.")
                store.attends(u, e) -> fail("You have already added this event.")
                else -> { store.addEvent(u, e); ok().put("event", eventItem(e)) }
            }
        },
        "event/get_details" to event { _, _, e ->
            val featured = list(e, "partners").filter { it.optBoolean("featured") }
            ok().put("event_info", pick(e, "image"))
                .put("announcement", JSONArray(announcements(e).take(3).map { pick(it, "id", "title", "date") }))
                .put("partners", JSONArray(featured.map { pick(it, "id", "company_name", "image", "title") }))
        },
        "event/announcement/get_list" to event { r, _, e ->
            paged(r, "page_no", announcements(e), "announcements", "No announcements yet.") { pick(it, "id", "title", "date") }
        },
        "event/announcement/get_details" to { r, u ->
            val e = store.event(r.int("event_id"))
            val a = e?.let { list(it, "announcements").find { x -> x.getInt("id") == r.int("announcement_id") } }
            when {
                e == null || !store.attends(u, e) -> answer("success", NOT_ATTENDING, "INVALID_ATTENDEE")
                a == null -> fail("No such announcement.")
                a.optBoolean("deleted") -> answer("success", "This announcement has been removed.", "ANNOUNCEMENT_DELETED")
                else -> ok().put("announcements", pick(a, "id", "title", "date"))
                    .put("comments", page(JSONObject(), list(a, "comments"), r.int("page_no", 0), "list") { comment(it) })
            }
        },
        "event/announcement/comment" to event { r, u, e ->
            val a = list(e, "announcements").find { it.getInt("id") == r.int("announcement_id") }
            when {
                a == null -> fail("No such announcement.")
                a.optBoolean("deleted") -> fail("This announcement has been removed.")
                r["comment"].isBlank() -> fail("The comment is empty.")
                else -> ok().put("comment", comment(store.addComment(a, u, r["comment"].trim())))
            }
        },
        "event/agenda/get_list" to event { r, _, e ->
            paged(r, "page", list(e, "agenda"), "agenda_list", "No agenda yet.") { pick(it, "id", "name", "date", "duration") }
                .put("agenda_pdf", url(e.optString("agenda_pdf")))
        },
        "event/exhibitor/get_list" to event { r, _, e ->
            paged(r, "page_no", list(e, "exhibitors"), "exhibitor_list", "No exhibitors yet.") { pick(it, "id", "company_name", "image", "title") }
        },
        "event/partner/get_list" to event { r, _, e ->
            paged(r, "page_no", list(e, "partners"), "partners_list", "No partners yet.") { pick(it, "id", "company_name", "image", "title") }
        },
        "event/attendees/get_list" to event { _, _, e ->
            letters(store.attendees(e).map { JSONObject(it, arrayOf("id", "company_name", "image", "position")).put("name", name(it)) },
                "attendee", "No delegates yet.")
        },
        "event/speaker/get_list" to event { _, _, e -> letters(list(e, "speakers"), "speakers", "No speakers yet.") },
        "event/attendees/get_details" to event { r, _, e ->
            store.attendees(e).find { it.getInt("id") == r.int("attendees_id") }?.let {
                ok().put("attendies_details", pick(it, "image", "position", "company_name", "linkedin", "website", "twitter")
                    .put("name", name(it))
                    .put("email", if (it.optInt("is_email", 1) == 1) it.getString("email") else "")
                    .put("mobile", if (it.optInt("is_mobile", 1) == 1) it.optString("mobile") else ""))
            } ?: fail("No such delegate.")
        },
        "event/speaker/get_details" to detail("speakers", "speaker_id", "speaker_details", "image", "name", "position",
            "company_name", "mobile", "email", "linkedin", "website", "twitter", "talk_description"),
        "event/partner/get_details" to detail("partners", "partner_id", "partner", "image", "company_name", "mobile",
            "email", "title", "linkedin", "website", "twitter", "description"),
        "event/exhibitor/get_details" to detail("exhibitors", "exhibitor_id", "exhibitor_details", "image",
            "company_name", "mobile", "email", "floor_position", "title", "website", "description"),
        "event/agenda/get_details" to detail("agenda", "agenda_id", "agenda_details", "name", "date", "duration",
            "location", "description"),
        "about" to { _, _ -> ok(store.about) },
        "event/pdf_map" to event { _, _, e -> ok().put("pdf_url", url(e.optString("map_pdf"))) })

    /** The answer to [name], or null for a name the API doesn't have (HTTP 404). */
    fun handle(name: String, params: Map<String, String>, file: Upload?): JSONObject? {
        if (name !in open && name !in signed) return null
        if (older(params["a_ver"].orEmpty(), minVersion))
            return fail("This version of the app is no longer supported. Please install the latest version.", "LATEST_VERSION_DOWNLOAD")
        val r = Request(params, file)
        open[name]?.let { return it(r) }
        val u = store.tokens[r["token"]] ?: return fail("Your session has expired. Please log in again.", "INVALID_TOKEN")
        params["device_token"]?.let { u.put("device_token", it) }
        if (u.optBoolean("active", true)) return signed.getValue(name)(r, u)
        if (name != "event/get_list") return fail(INACTIVE, "INACTIVE_USER")
        return signed.getValue(name)(r, u).put("message", INACTIVE).put("error_type", "INACTIVE_USER")
    }

    private fun signedIn(r: Request, u: JSONObject): JSONObject {
        r.params["device_token"]?.let { u.put("device_token", it) }
        return ok().put("token", store.newToken(u))
            .put("user_info", pick(u, "id", "email", "image").put("name", name(u)))
    }

    private fun profile(u: JSONObject) = ok().put("user_info", pick(u, "first_name", "last_name", "mobile", "email",
        "image", "company_name", "position", "linkedin", "twitter", "website")
        .put("is_email", u.optInt("is_email", 1)).put("is_mobile", u.optInt("is_mobile", 1)))

    /** Sets the fields that the request carries, then answers the profile. */
    private fun update(r: Request, u: JSONObject, vararg keys: String): JSONObject {
        for (k in keys) r.params[k]?.let { u.put(k, it.trim()) }
        return profile(u)
    }

    /** Runs [f] with the event of event_id when the account attends it; failure otherwise. */
    private fun event(f: (Request, JSONObject, JSONObject) -> JSONObject): Signed = { r, u ->
        val e = store.event(r.int("event_id"))
        if (e == null || !store.attends(u, e)) fail(NOT_ATTENDING) else f(r, u, e)
    }

    private fun detail(listKey: String, idKey: String, answerKey: String, vararg fields: String) = event { r, _, e ->
        list(e, listKey).find { it.getInt("id") == r.int(idKey) }?.let { ok().put(answerKey, pick(it, *fields)) }
            ?: fail("Not found.")
    }

    /** The visible announcements, newest first. */
    private fun announcements(e: JSONObject) = list(e, "announcements").filter { !it.optBoolean("deleted") }
        .sortedWith(compareByDescending<JSONObject> { it.getString("date") }.thenByDescending { it.getInt("id") })

    private fun eventItem(e: JSONObject) = pick(e, "id", "title", "date", "description")

    private fun comment(c: JSONObject) = pick(c, "id", "text", "date", "user_id", "user_name", "user_image")

    /** Puts page [pageNo] of [all] (10 a page) under [key], with total_page_count. */
    private fun page(into: JSONObject, all: List<JSONObject>, pageNo: Int, key: String, item: (JSONObject) -> JSONObject) =
        into.put("total_page_count", (all.size + 9) / 10).put(key, JSONArray(all.drop(10 * maxOf(pageNo, 0)).take(10).map(item)))

    /** A paged list answer; the page number comes in the field [pageField]. */
    private fun paged(r: Request, pageField: String, all: List<JSONObject>, key: String, empty: String, item: (JSONObject) -> JSONObject) =
        page(ok(if (all.isEmpty()) empty else "").put("total_record_count", all.size), all, r.int(pageField, 0), key, item)

    /** People in sections by the first letter of their name, A-Z. */
    private fun letters(people: List<JSONObject>, key: String, empty: String): JSONObject {
        val sections = people.sortedBy { it.getString("name").lowercase() }.filter { it.getString("name").isNotBlank() }
            .groupBy { it.getString("name").first().uppercaseChar().toString() }
        return ok(if (people.isEmpty()) empty else "").put("list", JSONArray(sections.map { (letter, ps) ->
            JSONObject().put("caption", letter).put(key, JSONArray(ps.map { pick(it, "id", "name", "company_name", "image", "position") }))
        }))
    }

    /** A copy of [keys] of [o] ("" for a missing one), with paths turned into URLs. */
    private fun pick(o: JSONObject, vararg keys: String) = JSONObject().apply {
        for (k in keys) put(k, if (k in LINKS) url(o.optString(k)) else o.opt(k) ?: "")
    }

    /** A path of the data as a URL of this server; web links and "" stay as they are. */
    private fun url(path: String) = if (path.isEmpty() || "://" in path) path else root + path

    private fun answer(status: String, message: String, errorType: String) =
        JSONObject().put("status", status).put("message", message).put("error_type", errorType)
    private fun ok(message: String = "") = answer("success", message, "")
    private fun fail(message: String, errorType: String = "") = answer("failure", message, errorType)

    companion object {
        private val LINKS = setOf("image", "user_image", "url")
        private const val NOT_ATTENDING = "You are not attending this event."
        private const val INACTIVE = "Your account has been deactivated. Please contact the event organiser."

        /** Whether version [v] ("1.2") is below [min], compared number by number. */
        fun older(v: String, min: String): Boolean {
            val a = v.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = min.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x < y
            }
            return false
        }
    }
}
