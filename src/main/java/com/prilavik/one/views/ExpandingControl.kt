package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.AppField
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * A field view that can fill the height its host has left (see
 * [WebControlView.handleFullScreenWebControl]), such as a web page or a map.
 */
@SuppressLint("ViewConstructor")
abstract class ExpandingControl(
    context: Context,
    cloudApplication: CloudApplication,
    control: AppField<*>,
    valueSource: ActionDescriptor?,
    container: WebControlView?,
    actionsContext: ActionExecutor? = null
) : ControlView<AppField<*>>(context, cloudApplication, control, valueSource, container, actionsContext) {

    /** Whether the field fills the height its host has left. */
    abstract fun isFullScreen(): Boolean
}
