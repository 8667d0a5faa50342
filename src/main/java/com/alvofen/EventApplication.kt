package com.alvofen

import android.app.Application

/**
 * Started by Android before any screen, so APP_URL is set before the first request.
 */
class EventApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Config.init()
    }
}
