package com.lanlavo.fastai.device

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceIdentity {
    /** Manufacturer and model, e.g. "Samsung SM-A525F"; the model alone when it already names the maker. */
    fun getDeviceModelLabel(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return if (maker.isEmpty() || model.startsWith(maker, ignoreCase = true)) model else "${maker.replaceFirstChar { it.uppercase() }} $model"
    }

    /** Settings.Secure.ANDROID_ID, or "" when the system gives none. */
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
