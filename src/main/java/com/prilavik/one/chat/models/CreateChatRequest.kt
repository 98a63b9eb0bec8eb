package com.prilavik.one.chat.models

/**
 * Asks the chat server for a conversation with [userIds]. A direct request returns the existing
 * direct conversation with that user when there is one.
 */
data class CreateChatRequest(
    val userIds: List<Long>,
    val isDirect: Boolean
)
