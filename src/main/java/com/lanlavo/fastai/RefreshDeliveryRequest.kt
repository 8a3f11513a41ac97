/*
 * Shows the cached delivery-request permission at once. When host, token and a positive user id
 * are present, it fetches the user's security data on IO and re-reads the permission.
 */
package com.lanlavo.fastai

import androidx.compose.runtime.MutableState

import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.data.ManagerApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshDeliveryRequest(
    settings: AppSettings,
    deliveryRequestEnabled: MutableState<Boolean>,
) {
    deliveryRequestEnabled.value = settings.isDeliveryRequestAllowed
    val uid = settings.cachedUserId
    if (settings.managerHost.isBlank() || settings.managerAiToken.isBlank() || uid <= 0) {
        return
    }
    withContext(Dispatchers.IO) {
        // Any failure in the call becomes null, so the cached value stays shown.
        runCatching { ManagerApiClient(settings).userSecurity(uid) }
    }.getOrNull()?.let { security ->
        settings.storeBlockedControls(security)
        deliveryRequestEnabled.value = settings.isDeliveryRequestAllowed
    }
}
