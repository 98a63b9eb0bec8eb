/*
 * Shows a link action as tappable text. render builds the styled TextView and bindData fills in
 * its label, so render must run first or the lateinit link throws. A tap passes the control
 * through the action executor in a coroutine.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.LinkAction
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import kotlinx.coroutines.launch

/**
 * A link: the translated label of the link action, or its address, which opens the link when
 * tapped.
 */
@SuppressLint("ViewConstructor")
class LinkActionView(
    context: Context,
    cloudApplication: CloudApplication,
    control: LinkAction,
    valueSource: ActionDescriptor?,
    actionsContext: ActionExecutor
) : ControlView<LinkAction>(context, cloudApplication, control, valueSource, actionExecutor = actionsContext) {

    private lateinit var link: TextView

    override fun render() {
        link = TextView(context).apply {
            AppField.TextStyle.ActionableText.applyStyle(this)
            gravity = oneControl.alignment.gravity
            // With no executor the tap does nothing.
            setOnClickListener { launch { actionExecutor?.executeAction(oneControl, viewModel) } }
        }
        addView(link, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        // A text key wins. The Elvis falls back to the resolved URL when there is no key or when
        // its translation is null.
        link.text = oneControl.textKey?.let { cloudApplication.appSettings.translate(it) }
            ?: viewModel.resolve(oneControl.url)
    }
}
