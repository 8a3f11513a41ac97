package com.lanlavo.fastai.ui

import com.lanlavo.fastai.data.OpenAiClient
import org.json.JSONArray

/** Sends the current conversation, tool results included, back to the model with the
 *  given tools. */
class ContinueAfterToolsCall(
    private val ai: OpenAiClient,
    private val vm: ChatViewModel,
    private val tools: JSONArray,
) {
    /**
     * Reads vm.conversation at call time, so tool results must be appended before invoking.
     */
    suspend operator fun invoke(): OpenAiClient.ChatResult =
        ai.chat(vm.conversation, tools)
}
