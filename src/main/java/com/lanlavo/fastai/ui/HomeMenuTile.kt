package com.lanlavo.fastai.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One tile's worth of config: what it's called, what its icon is,
 *  whether it's currently tappable, and what it does when tapped. */
data class HomeMenuTile(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
