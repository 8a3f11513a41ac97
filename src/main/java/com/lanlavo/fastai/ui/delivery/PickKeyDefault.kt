/*
 * Key function that returns null for any item passed in.
 */
package com.lanlavo.fastai.ui.delivery

object PickKeyDefault : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
