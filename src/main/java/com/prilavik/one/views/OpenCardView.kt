/*
 * A button for an open-card action that differs from its parent only by a card icon at the start
 * of its label.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.OpenCardControl
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * The button of an open-card action, marked with a card icon.
 */
@SuppressLint("ViewConstructor")
class OpenCardView(
    context: Context,
    cloudApplication: CloudApplication,
    control: OpenCardControl,
    valueSource: ActionDescriptor?,
    container: WebControlView? = null,
    actionsContext: ActionExecutor
) : ButtonView(context, cloudApplication, control, valueSource, container, actionsContext) {

    override fun render() {
        super.render()
        // The parent creates label, so the icon is set after super.render(). The relative start
        // side puts it on the right in right-to-left layouts.
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_menu_agenda, 0, 0, 0)
    }
}
