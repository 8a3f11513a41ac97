/*
 * Groups LineRow lots under one good, identified by goodId, code and name.
 */
package com.lanlavo.fastai.ui.reports

data class ExpiringLotsItemGroup(
    val goodId: Int,
    val code: String,
    val name: String,
    val lots: List<LineRow>
)
