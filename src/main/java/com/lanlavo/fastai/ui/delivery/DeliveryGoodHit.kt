package com.lanlavo.fastai.ui.delivery

/**
 * Data class, so hits with equal fields compare equal.
 */
data class DeliveryGoodHit(
    val id: Int,
    val name: String,
    val priceIn: Double,
    /** Базовая розничная цена товара. */
    val priceOut1: Double,
)
