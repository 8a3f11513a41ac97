/*
 * Names one tool call and keeps its arguments as raw JSON text.
 */
package com.lanlavo.fastai.data

data class SavedToolCall(
    val name: String,
    val argumentsJson: String
)
