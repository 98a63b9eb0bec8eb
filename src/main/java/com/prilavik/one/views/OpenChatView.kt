/*
 * Gives an open-chat action the same rendering as every ButtonView and then adds the platform chat
 * icon, so only the icon sets it apart.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.OpenChatControl
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * The button of an open-chat action, marked with a chat icon.
 */
@SuppressLint("ViewConstructor")
class OpenChatView(
    context: Context,
    cloudApplication: CloudApplication,
    control: OpenChatControl,
    valueSource: ActionDescriptor?,
    container: WebControlView? = null,
    actionsContext: ActionExecutor
) : ButtonView(context, cloudApplication, control, valueSource, container, actionsContext) {

    override fun render() {
        super.render()
        // This runs after super.render(), so label already exists. The relative start slot puts
        // the icon on the right under a right-to-left layout.
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.sym_action_chat, 0, 0, 0)
    }
}
