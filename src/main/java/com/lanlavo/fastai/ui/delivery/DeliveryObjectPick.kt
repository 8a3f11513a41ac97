/*
 * Pairs an integer id with a name; as a data class, it compares by both values.
 */
package com.lanlavo.fastai.ui.delivery

data class DeliveryObjectPick(val id: Int, val name: String)
