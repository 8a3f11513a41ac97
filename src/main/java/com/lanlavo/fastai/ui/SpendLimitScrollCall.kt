package com.lanlavo.fastai.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Brings the spend limit section into view after a short delay, so an
 * earlier scroll can finish first.
 */
class SpendLimitScrollCall(
    private val spendLimitBringIntoView: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        // A fixed 300 ms wait that is not tied to when the earlier scroll actually ends.
        delay(300)
        spendLimitBringIntoView.bringIntoView()
    }
}
