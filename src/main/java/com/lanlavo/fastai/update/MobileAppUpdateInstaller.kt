/*
 * Checks a manager server for a minimum required app version, downloads a replacement APK from it
 * and hands that APK to the system installer. Both network calls build their URL from the host and
 * port in AppSettings, falling back to port 18701. They send the same identifying headers and
 * share one OkHttpClient. A caller runs probeAndStoreRequirement, then downloadApkToCache, then
 * startInstall. The probe also writes or clears the stored requirement through AppUpdateGate.
 */
package com.lanlavo.fastai.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.lanlavo.fastai.BuildConfig
import com.lanlavo.fastai.data.AppSettings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object MobileAppUpdateInstaller {
    /**
     * The 120-second read timeout also covers streaming the APK body in downloadApkToCache.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null when the host is blank, the response is not 2xx, the body is blank, anything
     * throws, or the installed code already meets the requirement. Otherwise it returns an
     * AppUpdateRequired carrying a user-facing message, the required code and a label.
     */
    suspend fun probeAndStoreRequirement(context: Context): AppUpdateRequired? = withContext(Dispatchers.IO) {
        val settings = AppSettings(context)
        val host = settings.managerHost.trim()
        if (host.isEmpty()) return@withContext null
        val port = settings.managerPort.trim().ifEmpty { "18701" }
        // Version code of this build.
        val installedCode = BuildConfig.VERSION_CODE
        val endpoint = "http://$host:$port/api/mobile-app/manifest?app=FastBoss"
        val request = Request.Builder()
            .url(endpoint)
            .header("X-App-Name", "FastBoss")
            .header("X-App-Id", BuildConfig.APPLICATION_ID)
            .header("X-App-Version-Code", installedCode.toString())
            .header("X-App-Version-Name", BuildConfig.VERSION_NAME)
            .get()
            .build()
        // Any network or parse failure is treated as "no update required".
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A blank body leaves the block before JSONObject is built, so an empty reply
                // never becomes a parse error.
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { null } ?: return@withContext null)
                // Keys are tried in this order: required_version_code, then versionCode, then
                // version_code, then 0.
                val requiredCode = json.optInt(
                    "required_version_code",
                    json.optInt("versionCode", json.optInt("version_code", 0)),
                )
                val requiredName = json.optString(
                    "required_version_name",
                    json.optString("versionName", json.optString("version_name", "")),
                ).trim()
                // An explicit update_required flag overrides the numeric comparison. Without the
                // flag, it is true only when the server code exceeds the installed one.
                val updateRequired = json.optBoolean("update_required", requiredCode > installedCode)
                val prefs = AppUpdateGate.prefs(context)
                // A required code of 0 or less always clears the requirement. For example,
                // installed 12 with required 15 stores 15 and returns a result.
                if (requiredCode > 0 && (updateRequired || requiredCode > installedCode)) {
                    AppUpdateGate.storeRequirement(prefs, requiredCode, requiredName)
                    if (installedCode < requiredCode) {
                        // With an empty name and code 15, the label becomes "15".
                        val label = requiredName.ifBlank { requiredCode.toString() }
                        return@withContext AppUpdateRequired(
                            "\u0418\u043d\u0441\u0442\u0430\u043b\u0438\u0440\u0430\u043d\u0430 \u0435 1.30 (code $installedCode). \u041c\u0435\u043d\u0438\u0434\u0436\u044a\u0440\u044a\u0442 \u0438\u0437\u0438\u0441\u043a\u0432\u0430 $label (code $requiredCode).",
                            requiredCode,
                            label,
                        )
                    }
                    // This is reached when update_required is true but the installed code is at or
                    // above the required one. For example, required 10 with installed 12 is stored
                    // and then cleared here.
                    AppUpdateGate.clearRequirement(prefs)
                } else {
                    AppUpdateGate.clearRequirement(prefs)
                }
            }
        }
        // This also covers exceptions that runCatching swallowed inside the block.
        null
    }

    /**
     * Failures come back as Result.failure instead of being thrown: a missing host, a non-2xx
     * status, a null body, or any I/O error.
     */
    suspend fun downloadApkToCache(activity: Activity): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val settings = AppSettings(activity)
            val host = settings.managerHost.trim()
            if (host.isEmpty()) {
                throw IllegalArgumentException("\u041b\u0438\u043f\u0441\u0432\u0430 \u0430\u0434\u0440\u0435\u0441 \u043d\u0430 \u041c\u0435\u043d\u0438\u0434\u0436\u044a\u0440\u0430.")
            }
            val port = settings.managerPort.trim().ifEmpty { "18701" }
            val endpoint = "http://$host:$port/api/mobile-app/apk?app=FastBoss"
            val request = Request.Builder()
                .url(endpoint)
                .header("X-App-Name", "FastBoss")
                .header("X-App-Id", BuildConfig.APPLICATION_ID)
                .header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
                .header("X-App-Version-Name", BuildConfig.VERSION_NAME)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalArgumentException("HTTP ${response.code}")
                }
                val body = response.body ?: throw IllegalStateException("\u041f\u0440\u0430\u0437\u0435\u043d \u043e\u0442\u0433\u043e\u0432\u043e\u0440")
                val dir = File(activity.cacheDir, "apk_updates").apply { mkdirs() }
                // The fixed file name means each download overwrites the previous APK.
                val out = File(dir, "FastBoss_update.apk")
                out.outputStream().use { sink ->
                    body.byteStream().use { src -> src.copyTo(sink) }
                }
                out
            }
        }
    }

    /**
     * Without install-unknown-apps permission, it opens that settings screen and returns false
     * without installing. Nothing here retries the install afterwards.
     */
    fun startInstall(activity: Activity, apk: File): Boolean {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return false
        }
        val authority = "${activity.packageName}.fileprovider"
        // getUriForFile throws unless the authority matches a declared FileProvider whose paths
        // include the cache subfolder.
        val uri = FileProvider.getUriForFile(activity, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK starts it as a
            // separate task.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        activity.startActivity(intent)
        return true
    }
}
