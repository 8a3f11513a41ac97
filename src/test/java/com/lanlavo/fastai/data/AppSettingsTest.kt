/*
 * Checks how AppSettings.applyChannelStatus fills the cached channel fields and the objects label
 * from a status JSON, and how managerBaseUrl joins host and port.
 */
package com.lanlavo.fastai.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppSettingsTest {
    private val settings = AppSettings(ApplicationProvider.getApplicationContext())

    /**
     * Applies one status and returns the label it leaves; each call overwrites the fields set by
     * the previous one.
     */
    private fun label(status: String): String {
        settings.applyChannelStatus(JSONObject(status))
        return settings.cachedObjectsLabel
    }

    @Test
    fun channelStatusLabelsObjectsAndClearsWhatIsMissing() {
        // Scope "all" wins over ids and name.
        assertEquals("Всички", label("""{"object_scope":"all","object_ids":[3],"object_name":"Склад"}"""))
        // Ids of 0 and below are dropped; a blank name falls back to the ids joined by commas.
        assertEquals("3, 7", label("""{"object_ids":[3,0,-1,7],"object_name":" "}"""))
        assertEquals(listOf(3, 7), settings.cachedObjectIds)
        // A non-blank name is used whether one id or several.
        assertEquals("Склад", label("""{"object_ids":[3,7],"object_name":"Склад"}"""))
        assertEquals("Склад", label("""{"object_ids":[3],"object_name":"Склад"}"""))
        assertEquals("Магазин", label("""{"object_name":"Магазин"}"""))
        // An empty status leaves a dash.
        assertEquals("—", label("{}"))

        settings.applyChannelStatus(JSONObject("""{"ready":true,"user_name":"Ива","valid_until":"2030-01-01","device_id":"d1"}"""))
        assertEquals(listOf("d1", "Ива", "2030-01-01", "true"), settings.run { listOf(cachedDeviceId, cachedUserName, cachedValidUntil, "$cachedChannelReady") })
        settings.deviceToken = "tok" // with a device token, the status no longer sets the device id
        settings.applyChannelStatus(JSONObject("""{"device_id":"d2"}"""))
        // Fields absent from the status are cleared, and ready reads false.
        assertEquals(listOf("d1", "", "", "false"), settings.run { listOf(cachedDeviceId, cachedUserName, cachedValidUntil, "$cachedChannelReady") })
    }

    @Test
    fun managerBaseUrlAddsSchemeAndDefaultPortOnlyWhenMissing() {
        fun url(host: String, port: String): String {
            settings.managerHost = host
            settings.managerPort = port
            return settings.managerBaseUrl()
        }
        // The host is trimmed, http is added, and an empty port gives 18701.
        assertEquals("http://10.0.0.5:18701", url(" 10.0.0.5 ", ""))
        // A given scheme is kept and the trailing slash dropped.
        assertEquals("https://m.example:9000", url("https://m.example/", "9000"))
        // A port inside the host wins over the port field.
        assertEquals("http://m.example:8080", url("m.example:8080", "9000"))
    }
}
