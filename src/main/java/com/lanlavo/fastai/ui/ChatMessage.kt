package com.lanlavo.fastai.ui

import com.lanlavo.fastai.data.SavedToolCall
import java.util.UUID

/**
 * One entry of the chat list. role is "user", "assistant" or "pending_write"; an assistant answer
 * keeps the Manager tool calls behind it and the question that asked for it.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val recipeTools: List<SavedToolCall> = emptyList(),
    val sourceQuestion: String = "",
)
