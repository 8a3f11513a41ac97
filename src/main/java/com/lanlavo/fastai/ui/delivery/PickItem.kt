package com.lanlavo.fastai.ui.delivery

/**
 * As a data class, equality compares both id and name.
 */
data class PickItem(val id: Int, val name: String)
