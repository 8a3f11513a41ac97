/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanlavo.fastai.ui.settlement

object DefaultItemKeyA : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
