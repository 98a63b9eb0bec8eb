package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.LayoutContainer
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * Shows the rows of a [LayoutContainer] one below the other, bound to [viewModel].
 */
@SuppressLint("ViewConstructor")
open class Cell(
    context: Context,
    private val cloudApplication: CloudApplication,
    private val layout: LayoutContainer,
    deviceInfo: ActionDescriptor?,
    private val container: WebControlView,
    private val actionsContext: ActionExecutor
) : LinearLayout(context) {

    /** The view model the rows show; setting another one builds the rows again. */
    var viewModel: ActionDescriptor? = deviceInfo
        set(value) {
            if (field !== value) {
                field = value
                render()
            }
        }

    init {
        orientation = VERTICAL
        render()
    }

    private fun render() {
        removeAllViews()
        layout.rows.forEach { row ->
            addView(
                row.createView(context, cloudApplication, viewModel, container, actionsContext),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
        }
    }
}
