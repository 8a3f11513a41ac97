/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.lanlavo.fastai.ui.delivery

object HitKeyDefault : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
