package com.prilavik.one.chat.model

import android.graphics.Bitmap
import java.util.Date

/**
 * One message of a conversation.
 *
 * @property id the server's id; a message still being sent has a negative local id
 * @property text the message text as HTML, null for an image-only message
 * @property isLocal true while the message exists only on this device
 * @property actor the sender, null for server notices
 * @property bitmap an in-memory image, shown when the message has no server [image]
 */
data class ChatMessage(
    val id: Long,
    val text: String?,
    val senderId: Long?,
    val senderName: String?,
    val image: ChatImage?,
    val isLocal: Boolean,
    val createdAt: Date,
    val messageType: MessageType,
    val actor: ChatActor?,
    val bitmap: Bitmap? = null
)
