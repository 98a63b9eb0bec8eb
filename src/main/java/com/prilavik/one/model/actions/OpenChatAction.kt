package com.prilavik.one.model.actions

/**
 * An action that opens a chat conversation.
 */
interface OpenChatAction {
    /** The conversation's channel id, or the binding that resolves to it. */
    fun target(): String?
}
