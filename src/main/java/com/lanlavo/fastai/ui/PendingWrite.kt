package com.lanlavo.fastai.ui

/**
 * A Manager API write held back until the user confirms it; on confirmation it is
 * sent as a `POST` to [path] with [bodyJson].
 */
data class PendingWrite(
    val toolCallId: String,
    val path: String,
    val bodyJson: String,
    val summary: String,
)
