package com.lanlavo.fastai.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Shows a short microphone-permission snackbar for voice input, with a fixed message and no action
 * or dismiss button, suspending until the snackbar goes away.
 */
internal suspend fun showMicPermissionSnackbar(snackbarHostState: SnackbarHostState) {
  snackbarHostState.showSnackbar(message = "\u041d\u0443\u0436\u043d\u043e \u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u0437\u0430 \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0437\u0430 \u0433\u043b\u0430\u0441\u043e\u0432\u043e \u0432\u044a\u0432\u0435\u0436\u0434\u0430\u043d\u0435.", actionLabel = null, withDismissAction = false, duration = SnackbarDuration.Short)
}
