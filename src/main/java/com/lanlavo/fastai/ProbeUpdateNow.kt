/*
 * MainActivity extension that passes both update states unchanged to probeUpdate and adds no logic
 * of its own.
 */
package com.lanlavo.fastai

import androidx.compose.runtime.MutableState

import com.lanlavo.fastai.update.AppUpdateRequired

internal suspend fun MainActivity.probeUpdateNow(
    updateChecking: MutableState<Boolean>,
    updateRequired: MutableState<AppUpdateRequired?>,
) {
    probeUpdate(updateChecking, updateRequired)
}
