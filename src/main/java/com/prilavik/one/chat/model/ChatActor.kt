package com.prilavik.one.chat.model

/**
 * A chat participant as the chat server knows it.
 *
 * @property id the user's OneUserId
 * @property name display name, also the sort and filter key of the actor lists
 * @property imageUrl avatar URL; null shows the initials instead
 */
data class ChatActor(
    val id: Long,
    val name: String,
    val imageUrl: String?
)
