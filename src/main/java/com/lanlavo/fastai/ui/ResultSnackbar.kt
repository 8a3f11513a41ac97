/*
 * Shows the result text as a snackbar and suspends until it is dismissed.
 */
package com.lanlavo.fastai.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showResultSnackbar(
    snackbarHostState: SnackbarHostState,
    result: String
) {
    snackbarHostState.showSnackbar(result)
}
