package com.lanlavo.fastai.ui.reports

/**
 * Every group gets the same null content type, regardless of its data.
 */
class ExpiringLotsNoContentType(
    private val items: List<ExpiringLotsItemGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an invalid index still fails.
        items[index]
        return null
    }
}
