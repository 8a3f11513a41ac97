/*
 * Shows a short camera-permission snackbar with a fixed message and no action or dismiss button,
 * suspending until the snackbar goes away.
 */
package com.lanlavo.fastai.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionSnackbar(snackbarHostState: SnackbarHostState) {
  snackbarHostState.showSnackbar(message = "\u041d\u0443\u0436\u043d\u043e \u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u0437\u0430 \u043a\u0430\u043c\u0435\u0440\u0430\u0442\u0430.", actionLabel = null, withDismissAction = false, duration = SnackbarDuration.Short)
}
