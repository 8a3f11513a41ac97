/*
 * Stores each reported checked value under its fixed key in the shared snapshot map.
 */
package com.lanlavo.fastai.ui.settlement

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CheckedChangeHandler(
    private val checked: SnapshotStateMap<String, Boolean>,
    private val key: String
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        checked[key] = value
    }
}
