package com.lanlavo.fastai.ui

import com.lanlavo.fastai.data.OpenAiClient

/** Records the estimated cost of a connection-test ping as spend. */
class RecordPingSpend(
    private val vm: ChatViewModel,
    private val ping: OpenAiClient.PingResult,
) {
    suspend operator fun invoke() {
        // Records the ping's estimated cost as spend, not a measured charge.
        vm.recordSpend(ping.estimatedCostUsd)
    }
}
