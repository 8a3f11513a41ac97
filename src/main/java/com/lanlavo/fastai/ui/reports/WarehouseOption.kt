/*
 * Pairs a numeric id with a name to make one warehouse choice.
 */
package com.lanlavo.fastai.ui.reports

data class WarehouseOption(
    val id: Int,
    val name: String,
)
