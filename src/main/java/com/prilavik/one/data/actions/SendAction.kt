package com.prilavik.one.data.actions

import com.prilavik.one.model.actions.OpenChatAction

/**
 * An action that sends the user to the chat conversation it targets, to write there.
 */
interface SendAction : OpenChatAction
