/*
 * Binds one message to a coroutine scope, context and snackbar host, so that a no-argument
 * callback can pass all four to copyMessage.
 */
package com.lanlavo.fastai.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class CopyMessageAction(
    private val msg: ChatMessage,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        copyMessage(scope, context, snackbarHostState, msg)
    }
}
