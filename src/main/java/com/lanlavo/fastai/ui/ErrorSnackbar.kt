/*
 * Shows the given error text as a snackbar, suspending until it is dismissed.
 */
package com.lanlavo.fastai.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    err: String
) {
    snackbarHostState.showSnackbar(err)
}
