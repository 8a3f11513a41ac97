/*
 * Ignores its argument and always returns null, the only value of Nothing?.
 */
package com.lanlavo.fastai.ui.reports

internal object StockTableNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
