/*
 * Lets a Compose DisposableEffect release the speech helper when the effect leaves composition or
 * restarts.
 */
package com.lanlavo.fastai.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavo.fastai.util.SpeechIo

internal class SpeechReleaseResult(
    private val speech: SpeechIo
) : DisposableEffectResult {
    override fun dispose() {
        speech.release()
    }
}
