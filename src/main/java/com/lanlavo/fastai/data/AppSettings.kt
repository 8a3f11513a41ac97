/*
 * Persists the app's settings and cached server state in one private SharedPreferences file, with
 * each property reading on get and writing on set through apply. String setters other than
 * themeModePref trim their input, and string getters return empty when a key is missing. Manager
 * host, port and token feed managerBaseUrl and isChatEnabled. The spend limit, running total and
 * warning flags support budget checks through spendRatio. Device and channel fields come from
 * server JSON: applyDeviceResolve merges only non-empty values, applyChannelStatus overwrites
 * them, and clearChannelStatusCache empties them.
 */
package com.lanlavo.fastai.data

import android.content.Context
import android.content.SharedPreferences
import com.lanlavo.fastai.device.DeviceIdentity
import com.lanlavo.fastai.util.AppThemeMode
import com.lanlavo.fastai.util.OperationPermissions
import java.util.UUID
import org.json.JSONObject

class AppSettings(context: Context) {
    /**
     * Prefs are opened from the application context, so the instance holds no reference to the
     * context it was given.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * May already hold a scheme or a port; managerBaseUrl adds either one only when it is absent.
     */
    var managerHost: String
        get() = prefs.getString(KEY_HOST, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_HOST, value.trim()).apply()

    var managerPort: String
        get() = prefs.getString(KEY_PORT, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PORT, value.trim()).apply()

    /** Токен ai-server */
    var managerAiToken: String
        get() = prefs.getString(KEY_MANAGER_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_MANAGER_TOKEN, value.trim()).apply()

    /** Название устройства */
    val deviceName: String get() = DeviceIdentity.getDeviceModelLabel()

    /** Личный ключ OpenAI */
    var openAiApiKey: String
        get() = prefs.getString(KEY_OPENAI_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OPENAI_KEY, value.trim()).apply()

    var openAiModel: String
        get() = prefs.getString(KEY_OPENAI_MODEL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OPENAI_MODEL, value.trim()).apply()

    /** Base of the OpenAI API; a preference with no form field. */
    var openAiBaseUrl: String
        get() = prefs.getString(KEY_OPENAI_BASE_URL, "").orEmpty().ifBlank { DEFAULT_OPENAI_BASE_URL }
        set(value) = prefs.edit().putString(KEY_OPENAI_BASE_URL, value.trim()).apply()

    /**
     * An empty model name falls back to "gpt-4o-mini", so callers always get a usable model
     * string.
     */
    fun resolvedOpenAiModel(): String =
        openAiModel.trim().ifEmpty { "gpt-4o-mini" }

    /**
     * Stored as a Float and clamped to at least 0; a limit of 0 means no limit, and spendRatio
     * then returns null.
     */
    var spendLimitUsd: Double
        get() = prefs.getFloat(KEY_SPEND_LIMIT, 0f).toDouble().coerceAtLeast(0.0)
        set(value) = prefs.edit().putFloat(KEY_SPEND_LIMIT, value.toFloat().coerceAtLeast(0f)).apply()

    /**
     * Also kept as a Float, so each addSpend rounds the total to single precision.
     */
    var spentUsd: Double
        get() = prefs.getFloat(KEY_SPENT, 0f).toDouble().coerceAtLeast(0.0)
        set(value) = prefs.edit().putFloat(KEY_SPENT, value.toFloat().coerceAtLeast(0f)).apply()

    /**
     * Only resetSpend clears this flag in this class; nothing here sets it.
     */
    var warned90: Boolean
        get() = prefs.getBoolean(KEY_WARNED_90, false)
        set(value) = prefs.edit().putBoolean(KEY_WARNED_90, value).apply()

    var warned95: Boolean
        get() = prefs.getBoolean(KEY_WARNED_95, false)
        set(value) = prefs.edit().putBoolean(KEY_WARNED_95, value).apply()

    /**
     * Zero and negative amounts are ignored, so the total never decreases here. Example: spent
     * 1.20 plus 0.05 stores 1.25.
     */
    fun addSpend(usd: Double) {
        if (usd <= 0) return
        spentUsd = spentUsd + usd
    }

    fun resetSpend() {
        spentUsd = 0.0
        warned90 = false
        warned95 = false
    }

    /**
     * Example: a limit of 10 and spent 9.5 give 0.95. The result is not capped and passes 1.0 once
     * spending exceeds the limit.
     */
    fun spendRatio(): Double? {
        val limit = spendLimitUsd
        if (limit <= 0) return null
        return spentUsd / limit
    }

    var themeModePref: String
        get() = prefs.getString(AppThemeMode.PREF_APP_THEME_MODE, AppThemeMode.SYSTEM.prefValue)
            ?: AppThemeMode.SYSTEM.prefValue
        set(value) = prefs.edit().putString(AppThemeMode.PREF_APP_THEME_MODE, value).apply()

    fun themeMode(): AppThemeMode =
        AppThemeMode.fromPrefValue(themeModePref)

    var cachedDeviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value.trim()).apply()

    var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value.trim()).apply()

    var cachedValidUntil: String
        get() = prefs.getString(KEY_VALID_UNTIL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_VALID_UNTIL, value.trim()).apply()

    var cachedUserName: String
        get() = prefs.getString(KEY_USER_NAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_USER_NAME, value.trim()).apply()

    var cachedObjectName: String
        get() = prefs.getString(KEY_OBJECT_NAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OBJECT_NAME, value.trim()).apply()

    var cachedObjectsLabel: String
        get() = prefs.getString(KEY_OBJECTS_LABEL, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_OBJECTS_LABEL, value.trim()).apply()

    /**
     * Negative ids are stored as 0, and 0 is the "unknown" value.
     */
    var cachedUserId: Int
        get() = prefs.getInt(KEY_USER_ID, 0)
        set(value) = prefs.edit().putInt(KEY_USER_ID, value.coerceAtLeast(0)).apply()

    var cachedChannelReady: Boolean
        get() = prefs.getBoolean(KEY_CHANNEL_READY, false)
        set(value) = prefs.edit().putBoolean(KEY_CHANNEL_READY, value).apply()

    var reportObjectId: Int
        get() = prefs.getInt(KEY_REPORT_OBJECT_ID, 0)
        set(value) = prefs.edit().putInt(KEY_REPORT_OBJECT_ID, value.coerceAtLeast(0)).apply()

    /**
     * Merges a device-resolve reply, writing only non-empty strings and positive ids, so absent
     * fields keep their cached values. object_name fills both the name and the label, and a
     * positive object_id replaces the whole id list with that single id. The channel-ready flag is
     * left unchanged.
     */
    fun applyDeviceResolve(status: JSONObject) {
        status.optString("device_id", "").trim().let { if (it.isNotEmpty()) cachedDeviceId = it }
        status.optString("device_token", "").trim().let { if (it.isNotEmpty()) deviceToken = it }
        status.optString("valid_until", "").trim().let { if (it.isNotEmpty()) cachedValidUntil = it }
        status.optString("user_name", "").trim().let { if (it.isNotEmpty()) cachedUserName = it }
        status.optInt("user_id", 0).takeIf { it > 0 }?.let { cachedUserId = it }
        status.optString("object_name", "").trim().let { if (it.isNotEmpty()) cachedObjectName = it }
        status.optString("object_name", "").trim().let { name ->
            if (name.isNotEmpty()) cachedObjectsLabel = name
        }
        status.optInt("object_id", 0).takeIf { it > 0 }?.let { cachedObjectIds = listOf(it) }
    }

    /**
     * Unlike applyDeviceResolve, this overwrites every field, so missing keys become "", 0 or
     * false. device_id is taken only while no device token is stored, which keeps an id already
     * bound to a token.
     */
    fun applyChannelStatus(status: JSONObject) {
        if (deviceToken.isBlank()) {
            status.optString("device_id", "").trim().let { if (it.isNotEmpty()) cachedDeviceId = it }
        }
        cachedValidUntil = status.optString("valid_until", "")
        cachedUserName = status.optString("user_name", "")
        cachedUserId = status.optInt("user_id", 0)
        cachedChannelReady = status.optBoolean("ready", false)
        val objectName = status.optString("object_name", "")
        cachedObjectName = objectName
        val scope = status.optString("object_scope", "")
        val idsArray = status.optJSONArray("object_ids")
        val ids = mutableListOf<Int>()
        // Non-positive and unparsable entries are skipped; a missing array leaves the list empty.
        if (idsArray != null) {
            for (i in 0 until idsArray.length()) {
                val id = idsArray.optInt(i, 0)
                if (id > 0) ids.add(id)
            }
        }
        cachedObjectIds = ids
        // Examples: scope "all" gives "Всички"; ids [3,7] with a name give the name; ids [3,7]
        // without a name give "3, 7"; id [5] without a name gives "5"; id [5] with a name gives
        // the name through the third branch; no ids and no name give "—".
        cachedObjectsLabel = when {
            scope == "all" -> "Всички"
            ids.isNotEmpty() && (objectName.isBlank() || ids.size > 1) -> {
                if (objectName.isNotBlank() && ids.size > 1) objectName
                else ids.joinToString(", ")
            }
            objectName.isNotBlank() -> objectName
            else -> "—"
        }
    }

    /**
     * Kept as one comma-joined string. The setter drops non-positive values and duplicates; the
     * getter drops blank or non-numeric parts.
     */
    var cachedObjectIds: List<Int>
        get() {
            val raw = prefs.getString(KEY_OBJECT_IDS, "").orEmpty()
            if (raw.isBlank()) return emptyList()
            return raw.split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
        }
        set(value) {
            prefs.edit().putString(
                KEY_OBJECT_IDS,
                value.filter { it > 0 }.distinct().joinToString(","),
            ).apply()
        }

    /**
     * Parsing and storage of the blocked set are handled by OperationPermissions on this same
     * prefs file.
     */
    fun blockedControls(): Set<String> = OperationPermissions.loadBlockedControls(prefs)

    fun storeBlockedControls(blocked: Collection<String>) {
        OperationPermissions.storeBlockedControls(prefs, blocked)
    }

    val isDeliveryRequestAllowed: Boolean get() = OperationPermissions.isDeliveryRequestAllowed(blockedControls())

    /**
     * Clears everything the channel replies fill in, including the device token and blocked
     * controls. Connection settings, keys, spend data and reportObjectId are kept.
     */
    fun clearChannelStatusCache() {
        cachedDeviceId = ""
        deviceToken = ""
        cachedValidUntil = ""
        cachedUserName = ""
        cachedUserId = 0
        cachedObjectName = ""
        cachedObjectsLabel = ""
        cachedObjectIds = emptyList()
        cachedChannelReady = false
        storeBlockedControls(emptyList())
    }

    /** Сбрасывает только готовность канала, сохраняя серверное устройство (deviceToken, objects). */
    fun clearChannelReadyOnly() {
        cachedChannelReady = false
    }

    /**
     * Reading this property can write to prefs. A non-blank Android ID is returned and saved
     * whenever it differs from the stored value. Otherwise the saved id is reused, or a random
     * UUID is created and saved, so the value stays the same across calls until prefs are cleared.
     */
    val instanceId: String
        get() {
            val androidId = DeviceIdentity.getAndroidId(appContext)
            if (androidId.isNotBlank()) {
                val storedId = prefs.getString(KEY_INSTANCE_ID, null)
                if (storedId != androidId) {
                    prefs.edit().putString(KEY_INSTANCE_ID, androidId).apply()
                }
                return androidId
            }
            return prefs.getString(KEY_INSTANCE_ID, null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also { id ->
                prefs.edit().putString(KEY_INSTANCE_ID, id).apply()
            }
        }

    fun managerBaseUrl(): String {
        val host = managerHost.trim().trimEnd('/')
        val port = managerPort.trim().ifEmpty { "18701" }
        val urlHost = if (host.startsWith("http://") || host.startsWith("https://")) host else "http://$host"
        if (Regex(""":\d+$""").containsMatchIn(urlHost)) return urlHost
        return "$urlHost:$port"
    }

    /**
     * Exposes the raw store for code that reads keys this class does not wrap.
     */
    fun prefs(): SharedPreferences = prefs

    fun hasManagerAiKey(): Boolean = managerAiToken.isNotBlank()

    companion object {
        private const val PREFS = "fastai_settings"
        private const val KEY_HOST = "manager_host"
        private const val KEY_PORT = "manager_port"
        private const val KEY_MANAGER_TOKEN = "manager_ai_token"
        private const val KEY_OPENAI_KEY = "openai_api_key"
        private const val KEY_OPENAI_MODEL = "openai_model"
        private const val KEY_OPENAI_BASE_URL = "openai_base_url"
        private const val DEFAULT_OPENAI_BASE_URL = "https://api.openai.com/v1"
        private const val KEY_SPEND_LIMIT = "spend_limit_usd"
        private const val KEY_SPENT = "spent_usd"
        private const val KEY_WARNED_90 = "spend_warned_90"
        private const val KEY_WARNED_95 = "spend_warned_95"
        private const val KEY_DEVICE_ID = "cached_device_id"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_VALID_UNTIL = "cached_valid_until"
        private const val KEY_USER_NAME = "cached_user_name"
        private const val KEY_USER_ID = "cached_user_id"
        private const val KEY_OBJECT_NAME = "cached_object_name"
        private const val KEY_OBJECT_IDS = "cached_object_ids"
        private const val KEY_OBJECTS_LABEL = "cached_objects_label"
        private const val KEY_CHANNEL_READY = "cached_channel_ready"
        private const val KEY_REPORT_OBJECT_ID = "report_object_id"
        private const val KEY_INSTANCE_ID = "channel_instance_id"
    }

    /**
     * Chat requires a host, the manager token, an OpenAI key and a ready channel all at once;
     * clearChannelReadyOnly alone is enough to turn it off.
     */
    val isChatEnabled: Boolean
        get() = managerHost.isNotBlank() && managerAiToken.isNotBlank() && openAiApiKey.isNotBlank() && cachedChannelReady
}
