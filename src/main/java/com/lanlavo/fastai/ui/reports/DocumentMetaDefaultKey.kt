/*
 * Ignores its argument and returns null for every item.
 */
package com.lanlavo.fastai.ui.reports

object DocumentMetaDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
