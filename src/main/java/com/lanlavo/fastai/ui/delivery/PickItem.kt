package com.lanlavo.fastai.ui.delivery

/**
 * Visible only in this file; as a data class, equality compares both id and name.
 */
private data class PickItem(val id: Int, val name: String)
