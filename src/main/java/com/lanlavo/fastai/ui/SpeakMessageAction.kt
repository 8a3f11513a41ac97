package com.lanlavo.fastai.ui

import androidx.compose.runtime.MutableState
import com.lanlavo.fastai.util.SpeechIo

internal class SpeakMessageAction(
    private val speech: SpeechIo,
    private val msg: ChatMessage,
    private val speakingState: MutableState<Boolean>
) : () -> Unit {
    // Toggles playback: stops if already speaking, otherwise reads the message aloud.
    override fun invoke() {
        // This action never writes speakingState itself; it reads the value only at click time.
        if (speakingState.value) {
            speech.stopSpeaking()
        } else {
            speech.speak(msg.text)
        }
    }
}
