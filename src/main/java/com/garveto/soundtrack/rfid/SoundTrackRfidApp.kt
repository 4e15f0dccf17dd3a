package com.garveto.soundtrack.rfid

import android.app.Application

import io.sentry.android.core.performance.AppStartMetrics

class SoundTrackRfidApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        // Sentry's start metrics surround the whole setup, so the container construction counts
        // toward measured app start time.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        container = AppContainer(this)
        AppStartMetrics.onApplicationPostCreate(this)
    }
}
