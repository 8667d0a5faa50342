/*
 * Holds the fixed string and integer values that the app shares as keys and identifiers. These
 * cover preference keys for login and sponsor data, API paths relative to a base address, tags
 * naming each API response, request and response field names, screen markers with their extra
 * keys, and image-picking request codes and permissions. Every member is a plain val on a
 * singleton object, so callers read it as Constant.NAME. None is declared const, so none can be
 * used where Kotlin needs a compile-time constant, such as an annotation argument.
 */
package com.alvofen

import android.Manifest

object Constant {

    //Preference keys
    val PREF_TOKEN = "login_token"
    val PREF_USER_ID = "login_user_id"
    val PREF_EMAIL = "login_user_email"
    val PREF_NAME = "login_user"
    val PREF_IMAGE = "login_user_image"
    val PREF_FCM_TOKEN = "fcm_token"
    val PREF_SPONSOR_IMAGE = "sponsor_image"
    val PREF_SPONSOR_URL = "sponsor_url"
    val PREF_SPONSOR_NAME = "sponsor_name"
    val PREF_SPONSOR_INTERVAL = "sponsor_interval"

    //Api name
    val LOGIN = "login"
    val REGISTER = "register"
    val IS_ACTIVE = "user/is_active"
    val LATEST_VERSION = "auth/is_latest_version"
    val FORGOT_PASSWORD = "forgot_password"
    val GET_PROFILE = "user/profile"
    val UPDATE_PROFILE = "user/profile_update"
    val UPDATE_SOCIAL = "user/update_socials"
    val UPLOAD_PROFILE_IMAGE = "user/update_image"
    val GET_EVENTS = "event/get_list"
    val ADD_EVENT = "event/add"
    val EVENT_DETAIL = "event/get_details"
    val GET_ANNOUNCEMENTS = "event/announcement/get_list"
    val ANNOUNCEMENTS_DETAIL = "event/announcement/get_details"
    val SEND_COMMENT = "event/announcement/comment"
    val GET_AGENDA = "event/agenda/get_list"
    val GET_EXHIBITORS = "event/exhibitor/get_list"
    val GET_PARTNERS = "event/partner/get_list"
    val GET_DELEGATES = "event/attendees/get_list"
    val GET_SPEAKERS = "event/speaker/get_list"
    val ABOUT_API_EVENT = "about"
    val MAP_DOWNLOAD = "event/pdf_map"
    val PARTNER_DETAIL = "event/partner/get_details"
    val EXHIBITOR_DETAIL = "event/exhibitor/get_details"
    val SPEAKER_DETAIL = "event/speaker/get_details"
    val AGENDA_DETAIL = "event/agenda/get_details"
    val DELEGATES_DETAIL = "event/attendees/get_details"
    val LOGOUT = "logout"
    val PRIVACY = "user/update_privacy"
    val SPONSOR = "sponsor"

    //Api response - Callback
    val SPONSOR_CALLBACK = "sponsor_callback"
    val LATEST_VERSION_CALLBACK = "latest_version_callback"
    val IS_ACTIVE_CALLBACK = "is_active_callback"
    val LOGIN_CALLBACK = "login_callback"
    val REGISTER_CALLBACK = "register_callback"
    val FORGOT_CALLBACK = "forgot_callback"
    val GET_PROFILE_CALLBACK = "get_profile_callback"
    val UPLOAD_PROFILE_CALLBACK = "upload_profile_pic_callback"
    val UPDATE_SOCIAL_CALLBACK = "upload_social_callback"
    val UPDATE_PROFILE_CALLBACK = "update_profile_callback"
    val UPDATE_PRIVACY_CALLBACK = "update_privacy_callback"
    val GET_EVENTS_CALLBACK = "get_events_callback"
    val ADD_EVENT_CALLBACK = "add_event_callback"
    val EVENT_DETAIL_CALLBACK = "event_detail_callback"
    val ANNOUNCEMENTS_CALLBACK = "get_announcement_callback"
    val SEND_COMMENT_CALLBACK = "send_comment_callback"
    val ANNOUNCEMENTS_DETAIL_CALLBACK = "announcement_detail_callback"
    val GET_AGENDA_CALLBACK = "get_agenda_callback"
    val GET_EXHIBITORS_CALLBACK = "get_exhibitors_callback"
    val GET_PARTNERS_CALLBACK = "get_partners_callback"
    val GET_DELEGATES_CALLBACK = "get_delegates_callback"
    val GET_SPEAKERS_CALLBACK = "get_speakers_callback"
    val ABOUT_API_EVENT_CALLBACK = "about_api_event_callback"
    val MAP_DOWNLOAD_CALLBACK = "map_download_callback"
    val GET_DETAIL_CALLBACK = "get_detail_callback"
    val LOGOUT_CALLBACK = "logout_callback"

    //Request parameters
    val EMAIL: String = "email"
    val PASSWORD: String = "password"
    val CONFIRM_PASSWORD: String = "password_confirmation"
    val KEY_ANDROID: String = "a_ver"
    val KEY_LOGIN_TOKEN: String = "token"
    val MOBILE_NUMBER: String = "mobile"
    val KEY_DEVICE_TOKEN: String = "device_token"

    // Request Response Keys
    val STATUS: String = "status"
    /**
     * Holds the same string as STATUS, so both names read one response field.
     */
    val ACTIVE_STATUS: String = "status"
    val FNAME = "first_name"
    val LNAME = "last_name"
    val MESSAGE = "message"
    val SUCCESS = "success"

    //Status response
    val USER_STATUS = "INACTIVE_USER"

    //Page types
    val LOGIN_SCREEN = "login_screen"
    val REGISTER_SCREEN = "register_screen"
    val REGISTER_SOCIAL_SCREEN = "register_social_screen"
    val FORGOT_PASSWORD_SCREEN = "forgot_password_screen"
    val HOME_SCREEN = "home_screen"
    val AGENDA_SCREEN = "agenda_screen"
    val PARTNER_SCREEN = "partner_screen"
    val SPEAKER_SCREEN = "speaker_screen"
    val DELEGATES_SCREEN = "delegates_screen"
    val EXHIBITOR_SCREEN = "exhibitor_screen"
    val ANNOUNCEMENT_SCREEN = "announcement_screen"
    val MAP_DOWNLOAD_SCREEN = "map_download_screen"
    val KEY_PAGE_TYPE = "key_page_type"
    val KEY_ID = "key_id"
    val KEY_EVENT_ID = "key_event_id"
    val KEY_ANNOUNCEMENT_ID = "key_announcement_id"
    val KEY_COME_FROM = "key_come_from"


    //For profile image picking

    val REQUEST_CAMERA = 1
    val REQUEST_GALLERY = 2
    val REQUEST_CAMERA_PERMISSIONS = 931
    val REQUEST_PICTURE_PERMISSIONS = 950
    /**
     * Camera and external storage write are asked for together as one group.
     */
    val IMAGE_PERMISSION = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)


    //descriptive Keys
    val NO_INTERNET = "no_internet"
    val CONNECTION_TIMEOUT = "connection_timeout"
    val OOPS = "oops"
}
