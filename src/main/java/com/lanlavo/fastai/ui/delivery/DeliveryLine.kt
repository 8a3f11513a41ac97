package com.lanlavo.fastai.ui.delivery

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Строка заказа для расхода: цену продажи можно изменить вручную. */
class DeliveryLine(
    val goodId: Int,
    val name: String,
    /** Себестоимость (цена закупа из товара). */
    val priceIn: Double,
    priceOut: Double,
    qtyText: String = "1",
) {
    /**
     * Backed by Compose state, so edits trigger recomposition.
     */
    var qtyText by mutableStateOf(qtyText)
    var priceOut by mutableStateOf(priceOut)

    /**
     * Accepts a comma decimal: " 2,5 " gives 2.5; empty or invalid text gives 0.0.
     */
    val qty: Double
        get() = qtyText.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
}
