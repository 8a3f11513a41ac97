package com.lanlavo.fastai.ui

import com.lanlavo.fastai.data.ManagerApiClient
import org.json.JSONObject

/**
 * Confirmation of a [PendingWrite]: sends the held call to the Manager API as a `POST`
 * and returns the response, or a JSON object with an `error` field if the call fails.
 */
class ConfirmPendingWriteCall(
    private val vm: ChatViewModel,
    private val pending: PendingWrite,
) {
    /**
     * Any Exception, including one from building the client, becomes a JSON error string instead
     * of being thrown.
     */
    suspend operator fun invoke(): String = try {
        ManagerApiClient(vm.settings).call("POST", pending.path, pending.bodyJson)
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: e.toString()).toString()
    }
}
