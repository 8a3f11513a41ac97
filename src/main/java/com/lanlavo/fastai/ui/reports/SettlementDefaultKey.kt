/*
 * Ignores its argument and returns null for every item, including null.
 */
package com.lanlavo.fastai.ui.reports

object SettlementDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
