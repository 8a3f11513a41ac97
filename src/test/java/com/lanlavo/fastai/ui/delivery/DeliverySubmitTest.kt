/*
 * Calls DeliveryRequestViewModel.submit repeatedly while filling in its preconditions one at a
 * time, showing the order of checks. A cached user comes first, then object and partner, then at
 * least one line with a positive quantity. Each refusal sets errorMessage and leaves submitting
 * false.
 */
package com.lanlavo.fastai.ui.delivery

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanlavo.fastai.data.AppSettings
import com.lanlavo.fastai.util.DeliveryRequestPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeliverySubmitTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun submitRefusesWithoutUserConfigurationOrQuantity() {
        val vm = DeliveryRequestViewModel(app)
        // This line's quantity text is 0, so it fails the last check.
        vm.lines.add(DeliveryLine(8, "Кафе", 4.1, 6.49, qtyText = "0"))
        DeliveryRequestPreferences.setObject(app, 2, "Стара Загора 2")
        vm.submit()
        assertEquals("Липсва потребител. Направете „Тест връзка“ в Настройки.", vm.errorMessage)

        AppSettings(app).cachedUserId = 1
        vm.submit()
        assertEquals("Задайте обект и партньор в Настройки.", vm.errorMessage)

        DeliveryRequestPreferences.setPartner(app, 2, "Бета Маркет ООД")
        vm.submit()
        assertEquals("Добавете поне един ред с количество над 0.", vm.errorMessage)
        assertFalse(vm.submitting)
    }
}
