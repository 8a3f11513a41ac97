/*
 * Checks that AppUpdateGate reports an update only when the stored required version code exceeds
 * the installed one, which the expected message shows as code 55.
 */
package com.lanlavo.fastai.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppUpdateGateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppUpdateGate.prefs(context)

    @Test
    fun onlyAStoredCodeAboveTheInstalledOneRequiresAnUpdate() {
        assertNull(AppUpdateGate.isUpdateRequired(context))

        // A requirement equal to the installed code is not enough, and the check removes it from
        // prefs.
        AppUpdateGate.storeRequirement(prefs, 55, "1.30")
        assertNull(AppUpdateGate.isUpdateRequired(context))
        assertFalse(prefs.contains(AppUpdateGate.PREF_REQUIRED_CODE)) // a stale requirement is dropped

        // The stored name is trimmed; an empty name falls back to the code as text, as 57 shows
        // below.
        AppUpdateGate.storeRequirement(prefs, 56, " 1.31 ")
        assertEquals(
            AppUpdateRequired("Инсталирана е 1.30 (code 55). Мениджърът изисква 1.31 (code 56).", 56, "1.31"),
            AppUpdateGate.isUpdateRequired(context),
        )
        AppUpdateGate.storeRequirement(prefs, 57, "")
        assertEquals("57", AppUpdateGate.isUpdateRequired(context)?.requiredVersionName)
    }
}
