package com.prilavik.one.chat.model

/**
 * An actor as the actor lists show it: the actor plus the row state of the conversation picker.
 *
 * @property isSelected whether the actor is picked for the new conversation
 * @property hasConversation whether a direct conversation with the actor already exists
 */
data class ChatActorItem(
    val actor: ChatActor,
    var isSelected: Boolean = false,
    var hasConversation: Boolean = false
)
