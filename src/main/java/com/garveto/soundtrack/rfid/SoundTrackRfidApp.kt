/*
 * Creates the single AppContainer at process start, between the Sentry start-up timing calls, and
 * gives WorkManager a default configuration.
 */
package com.garveto.soundtrack.rfid

import android.app.Application
import androidx.work.Configuration

import io.sentry.android.core.performance.AppStartMetrics

/**
 * Also WorkManager's configuration provider, so WorkManager initialises on first use.
 */
class SoundTrackRfidApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        // Assigned before any activity can read it; reading container earlier throws
        // UninitializedPropertyAccessException.
        container = AppContainer(this)
        AppStartMetrics.onApplicationPostCreate(this)
    }

    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
