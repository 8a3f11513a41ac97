/*
 * Shows a fixed text snackbar, suspending until it is dismissed.
 */
package com.lanlavo.fastai.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatClearedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Чатът е изчистен.")
}
