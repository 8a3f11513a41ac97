/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanlavo.fastai.ui.delivery

object ItemsKeyDefault : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
