package com.alvofen

object Config {
    @JvmStatic
    lateinit var APP_URL: String

    private var DEVELOPMENT_MODE = 0

    private var LIVE = 1

    private var TEST = 2

    private val LOCAL = 3

    init {
        DEVELOPMENT_MODE = LIVE

    }

    /**
     * Must run before any read of APP_URL, which throws until set. The init block fixes the mode
     * to LIVE, so LIVE_URL is chosen, unless the JVM system property app.url is set: it then takes
     * the chosen URL's place (a run on this machine points it at the stub server).
     */
    fun init() {

        val LOCAL_URL = "http://local.example/api_events/public/api/"
        val TEST_URL = "https://api.example/api/"
        val LIVE_URL = "https://api.example/api/"

        if (DEVELOPMENT_MODE == LIVE) {
            APP_URL = LIVE_URL
        } else if (DEVELOPMENT_MODE == TEST) {
            APP_URL = TEST_URL
        } else {
            APP_URL = LOCAL_URL
        }
        APP_URL = System.getProperty("app.url") ?: APP_URL
    }
}
