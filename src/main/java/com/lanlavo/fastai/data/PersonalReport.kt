/*
 * A saved report: title, source question, tool calls, period mode and creation time in epoch
 * milliseconds.
 */
package com.lanlavo.fastai.data

import java.util.UUID

data class PersonalReport(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val sourceQuestion: String = "",
    val tools: List<SavedToolCall>,
    val periodMode: String = "fixed",
    val createdAt: Long = System.currentTimeMillis()
)
