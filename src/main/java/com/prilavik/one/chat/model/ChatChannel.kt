package com.prilavik.one.chat.model

import java.util.Date

/**
 * A conversation as the channel list shows it, seen by the signed-in user.
 *
 * @property type 0 = direct, 1 = group, 2 = managed
 * @property name the channel's name; for a direct chat, the other member's name
 * @property imageUrl the channel's picture; for a direct chat, the other member's avatar
 * @property isRead whether the user has read up to the last message
 * @property createdByName name of the user who created the conversation, if known
 * @property createdAt when the conversation was created, if known
 */
data class ChatChannel(
    val id: Long,
    val name: String?,
    val type: Int,
    val memberCount: Int,
    val imageUrl: String?,
    val isRead: Boolean,
    val lastMessage: LastMessage?,
    val createdByName: String?,
    val createdAt: Date?
) {
    /** Unread channels are highlighted in the list. */
    val isHighlighted: Boolean
        get() = !isRead

    /** The newest message of a channel; [content] may hold HTML. */
    data class LastMessage(
        val id: Long,
        val content: String?,
        val createdAt: Date
    )
}
