/*
 * Plays tones and spoken phrases for reader and app events, gated by an enabled flag that is saved
 * in shared preferences and exposed as a StateFlow. Tones are posted to a main-looper Handler.
 * Speech is queued until the TextToSpeech engine reports success, then played in order, and the
 * queue is dropped if the engine fails. The welcome and the connection announcement each play at
 * most once per instance, and the announcement waits for the welcome to finish. Turning feedback
 * off cancels every posted callback, stops playback and clears the speech queue.
 */
package com.garveto.soundtrack.rfid.feedback

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioFeedback(context: Context) {
    private data class Speech(
        val text: String,
        val utteranceId: String,
        val queueMode: Int,
    )

    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * If ToneGenerator (volume 72 of 100) cannot be created, tones stays null and every tone call
     * becomes a no-op.
     */
    private val tones =
        runCatching {
            ToneGenerator(AudioManager.STREAM_MUSIC, 72)
        }.getOrNull()
    private val pendingSpeech = ArrayDeque<Speech>()
    /**
     * These flags are set only when a play actually happens and are never reset.
     */
    private val welcomePlayed = AtomicBoolean(false)
    private val connectionAnnouncementPlayed = AtomicBoolean(false)

    private var ttsReady = false
    private var welcomeAt = 0L
    private var fullyConnected = false
    /**
     * This counter is bumped on every change in fully-connected status, so a delayed announcement
     * can tell that the status has moved since it was scheduled.
     */
    private var connectionAnnouncementVersion = 0L

    private val _enabled = MutableStateFlow(preferences.getBoolean(KEY_ENABLED, true))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * This is lateinit because the init callback refers to tts before the constructor call has
     * returned.
     */
    private lateinit var tts: TextToSpeech

    init {
        tts =
            TextToSpeech(appContext) { status ->
                ttsReady = status == TextToSpeech.SUCCESS
                if (ttsReady) {
                    tts.language = Locale.US
                    tts.setSpeechRate(0.94f)
                    tts.setPitch(0.96f)
                    // Speak everything queued while the engine was starting up.
                    while (pendingSpeech.isNotEmpty()) {
                        play(pendingSpeech.removeFirst())
                    }
                } else {
                    pendingSpeech.clear()
                }
            }
    }

    fun welcome() {
        // Because of short-circuiting, a call made while disabled leaves the flag unset, so a
        // later call can still play the welcome.
        if (!_enabled.value || !welcomePlayed.compareAndSet(false, true)) return
        welcomeAt = SystemClock.elapsedRealtime()
        playBrandedChime()
        // The 420 ms delay lets the chime finish first, since its second tone runs from 145 ms to
        // 325 ms.
        handler.postDelayed({
            speak(
                text = "Welcome to SoundTrack.",
                utteranceId = "soundtrack-welcome",
                queueMode = TextToSpeech.QUEUE_FLUSH,
            )
        }, 420L)
    }

    fun updateConnection(readerConnected: Boolean, cloudConnected: Boolean) {
        val fullyOnline = readerConnected && cloudConnected
        // Repeated calls with an unchanged status return here without bumping the version.
        if (fullyOnline == fullyConnected) return

        connectionAnnouncementVersion += 1
        fullyConnected = fullyOnline

        if (!fullyOnline || !_enabled.value) return
        // A disconnect still bumps the version above, but the announcement itself is made at most
        // once.
        if (!connectionAnnouncementPlayed.compareAndSet(false, true)) return

        val version = connectionAnnouncementVersion
        // Wait until the welcome has had time to finish before announcing.
        val delay = (1_800L - (SystemClock.elapsedRealtime() - welcomeAt)).coerceAtLeast(0L)
        handler.postDelayed({
            // Skip the announcement if the connection changed in the meantime.
            if (!_enabled.value || !fullyConnected || version != connectionAnnouncementVersion) {
                return@postDelayed
            }
            playTone(ToneGenerator.TONE_PROP_ACK, 140)
            speak(
                text = "RFID reader connected to SoundTrack.",
                utteranceId = "soundtrack-connected",
                queueMode = TextToSpeech.QUEUE_ADD,
            )
        }, delay)
    }

    fun inventoryStarted() {
        playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 90)
    }

    fun inventoryStopped() {
        playTone(ToneGenerator.TONE_PROP_ACK, 90)
    }

    fun success() {
        playTone(ToneGenerator.TONE_PROP_ACK, 120)
    }

    fun error() {
        playTone(ToneGenerator.TONE_PROP_NACK, 180)
    }

    fun setEnabled(value: Boolean) {
        if (_enabled.value == value) return
        preferences.edit().putBoolean(KEY_ENABLED, value).apply()
        _enabled.value = value
        if (!value) {
            // This cancels the pending chime, welcome speech and announcement. Their once-only
            // flags stay set, so they are never replayed.
            handler.removeCallbacksAndMessages(null)
            tones?.stopTone()
            tts.stop()
            pendingSpeech.clear()
            return
        }
        // This confirmation comes after the flag is set, because playTone and speak both check it.
        playTone(ToneGenerator.TONE_PROP_ACK, 100)
        speak(
            text = "Sound feedback on.",
            utteranceId = "soundtrack-audio-enabled",
            queueMode = TextToSpeech.QUEUE_FLUSH,
        )
    }

    private fun playBrandedChime() {
        playTone(ToneGenerator.TONE_DTMF_5, 120)
        handler.postDelayed({ playTone(ToneGenerator.TONE_DTMF_8, 180) }, 145L)
    }

    private fun playTone(toneType: Int, durationMs: Int) {
        if (!_enabled.value) return
        // The enabled check runs when a tone is requested, not when the posted tone runs.
        handler.post { tones?.startTone(toneType, durationMs) }
    }

    private fun speak(text: String, utteranceId: String, queueMode: Int) {
        if (!_enabled.value) return
        val speech = Speech(text, utteranceId, queueMode)
        if (ttsReady) play(speech) else pendingSpeech.addLast(speech)
    }

    private fun play(speech: Speech) {
        tts.speak(speech.text, speech.queueMode, null, speech.utteranceId)
    }

    companion object {
        private const val PREFERENCES = "soundtrack_rfid_audio"
        private const val KEY_ENABLED = "enabled"
    }
}
