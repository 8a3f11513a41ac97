/*
 * Runs the update probe unless it is skipped. Skipping only sets updateChecking to false and
 * leaves updateRequired untouched.
 */
package com.lanlavo.fastai

import androidx.compose.runtime.MutableState

import com.lanlavo.fastai.update.AppUpdateRequired

internal suspend fun MainActivity.runUpdateProbe(
    skipUpdateProbe: Boolean,
    updateChecking: MutableState<Boolean>,
    updateRequired: MutableState<AppUpdateRequired?>,
) {
    if (skipUpdateProbe) {
        updateChecking.value = false
        return
    }
    probeUpdateNow(updateChecking, updateRequired)
}
