/*
 * Orders warehouse options by name, comparing the results of CatalogTextSearch.normalizeField
 * rather than the raw names.
 */
package com.lanlavo.fastai.ui.reports

import com.lanlavo.fastai.util.CatalogTextSearch

class WarehouseOptionNameComparator<T> : Comparator<WarehouseOption> {
    override fun compare(a: WarehouseOption, b: WarehouseOption): Int {
        val na = CatalogTextSearch.normalizeField(a.name)
        val nb = CatalogTextSearch.normalizeField(b.name)
        return compareValues(na, nb)
    }
}
