package com.lanlavo.fastai.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Runs the settings connection test and stores its outcome in the
 *  screen's state. */
class TestConnectionResultHandler(
    private val chatVm: ChatViewModel,
    private val testOkState: MutableState<Boolean>,
    private val testMessageState: MutableState<String>,
    private val identityTickState: MutableIntState,
    private val testingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Suspends until the test completes and returns a pair: whether the ping succeeded, and
        // the message to show.
        val (okPing, msg) = chatVm.testConnectionForSettings()
        testOkState.value = okPing
        testMessageState.value = msg
        // bump the tick so state keyed on it is refreshed
        identityTickState.intValue = identityTickState.intValue + 1
        // Cleared only after the result fields are stored, so the finished state comes with its
        // result.
        testingState.value = false
    }
}
