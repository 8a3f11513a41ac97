package com.lanlavo.fastai.ui.reports

/**
 * All journal rows share one null content type, regardless of their data.
 */
class JournalNoContentType(
    private val items: List<JournalRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an invalid index still fails.
        items[index]
        return null
    }
}
