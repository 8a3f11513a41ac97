/*
 * Wraps one TextToSpeech engine and at most one SpeechRecognizer, both built on the application
 * context. The engine is created in init and reports start, done and error through
 * onSpeakingChanged. A new recognizer is built for each startListening call and destroyed by
 * stopListening, and stop ends both speaking and listening. release also shuts the engine down and
 * sets it to null, so later calls to speak do nothing.
 */
package com.lanlavo.fastai.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Глас в чата: чете текст на глас (TextToSpeech) и разпознава говор от микрофона
 * (SpeechRecognizer), на български. onSpeakingChanged съобщава кога четенето започва и свършва.
 */
class SpeechIo(context: Context, private val onSpeakingChanged: (Boolean) -> Unit = {}) {
    // The application context is used so that this object does not keep an Activity alive.
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null

    init {
        // The Bulgarian locale is set only when engine init reports SUCCESS. Otherwise the engine
        // keeps its default language.
        tts = TextToSpeech(appContext) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale("bg", "BG")
        }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = onSpeakingChanged(true)
            override fun onDone(utteranceId: String?) = onSpeakingChanged(false)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = onSpeakingChanged(false)
        })
    }

    fun speak(text: String) {
        // QUEUE_FLUSH drops any utterance that is playing or queued, so each new text replaces the
        // previous one.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fastboss_message")
    }

    fun stopSpeaking() {
        tts?.stop()
        // Reports false directly, so the caller's speaking flag clears even if nothing was
        // playing.
        onSpeakingChanged(false)
    }

    /** Спира и четенето, и слушането. */
    fun stop() {
        stopSpeaking()
        stopListening()
    }

    /**
     * Слуша един израз; onText получава разпознатия текст, onEnd идва накрая при успех и при грешка.
     */
    fun startListening(onText: (String) -> Unit, onEnd: () -> Unit) {
        // Destroys any earlier recognizer first, so only one is live and its callbacks stop
        // arriving.
        stopListening()
        val r = SpeechRecognizer.createSpeechRecognizer(appContext)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Takes the first hypothesis only. Missing or blank results skip onText, but onEnd
                // still follows.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.takeIf { it.isNotBlank() }?.let(onText)
                onEnd()
            }
            // On any error only onEnd runs. The other listener callbacks are ignored.
            override fun onError(error: Int) = onEnd()
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bg-BG"),
        )
    }

    fun stopListening() {
        // Setting recognizer to null after destroy makes repeated calls harmless no-ops.
        recognizer?.destroy()
        recognizer = null
    }

    fun release() {
        stopListening()
        // After shutdown, stopSpeaking can still be called; it then only reports false.
        tts?.shutdown()
        tts = null
    }
}
