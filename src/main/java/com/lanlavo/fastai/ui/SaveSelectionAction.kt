/*
 * Fills the save state for one message: it clears the from-selection flag, sets a suggested title
 * and stores the message id.
 */
package com.lanlavo.fastai.ui

import androidx.compose.runtime.MutableState

internal class SaveSelectionAction(
    private val msg: ChatMessage,
    private val saveFromSelectionState: MutableState<Boolean>,
    private val saveTitleState: MutableState<String>,
    private val saveMessageIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        saveFromSelectionState.value = false
        // Uses up to 80 characters of the source question; a blank question gets a fixed default.
        val suggestedTitle = msg.sourceQuestion.take(80).ifBlank { "Лична справка" }
        saveTitleState.value = suggestedTitle
        saveMessageIdState.value = msg.id
    }
}
