/*
 * Downloads an update APK to the cache and starts its install, reporting progress and error text
 * through two Compose states that the caller owns.
 */
package com.lanlavo.fastai

import androidx.compose.runtime.MutableState

import com.lanlavo.fastai.update.MobileAppUpdateInstaller

internal suspend fun MainActivity.downloadAndInstallUpdate(
    downloadBusy: MutableState<Boolean>,
    downloadErr: MutableState<String?>,
) {
    downloadBusy.value = true
    downloadErr.value = null
    val r = MobileAppUpdateInstaller.downloadApkToCache(this@downloadAndInstallUpdate)
    // Busy clears before the install starts, so it covers only the download. A failed download
    // skips the install, and its exception message becomes the error.
    downloadBusy.value = false
    r.getOrNull()?.let { file ->
        if (!MobileAppUpdateInstaller.startInstall(this@downloadAndInstallUpdate, file)) {
            downloadErr.value =
                "Разрешете инсталиране от неизвестни източници за " +
                    "FastBoss (настройки на Android)."
        }
    }
    r.exceptionOrNull()?.let { e ->
        downloadErr.value = e.message ?: "Грешка при теглене"
    }
}
