package com.lanlavo.fastai.ui

// Default content type for list items: always null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
