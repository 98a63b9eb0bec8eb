/*
 * The two kinds that ChatMessage.messageType can take: user-written or server notice.
 */
package com.prilavik.one.chat.model

/** Kind of a chat message: written by a user, or a notice of the server (e.g. a member joined). */
enum class MessageType {
    Normal,
    Info
}
