package com.prilavik.one.chat.model

/**
 * An image attached to a chat message. The server serves it under
 * `api/v2/chat/image/{chatId}/{fileId}/{Large|Original}/{fileName}`.
 */
data class ChatImage(
    val fileId: String,
    val fileName: String
)
