/*
 * Builds the app's shared objects once from the Application and wires settings, queue, API client
 * and reader into one ScanRepository; only the repository and audio feedback are exposed.
 */
package com.garveto.soundtrack.rfid

import android.app.Application

import com.garveto.soundtrack.rfid.data.ObservationQueue
import com.garveto.soundtrack.rfid.data.ScanRepository
import com.garveto.soundtrack.rfid.data.SecureSettings
import com.garveto.soundtrack.rfid.data.SoundTrackApi
import com.garveto.soundtrack.rfid.feedback.AudioFeedback
import com.garveto.soundtrack.rfid.hardware.RfidReaderFactory

class AppContainer(app: Application) {
    val audioFeedback: AudioFeedback = AudioFeedback(app)
    private val settings = SecureSettings(app)
    private val queue = ObservationQueue(app)
    private val api = SoundTrackApi()
    private val reader = RfidReaderFactory.create(app)
    /**
     * Declared last because it takes the four private objects above.
     */
    val repository = ScanRepository(app, settings, queue, api, reader)
}
