package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.LayoutCell
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * Shows the content of one [LayoutCell]. The content is built by [render], which the cell calls
 * once the element is constructed, so subclasses can take part through [getChildLayoutParams]
 * and [updateClickListener].
 */
@SuppressLint("ViewConstructor")
open class CellElement(
    context: Context,
    private val cloudApplication: CloudApplication,
    private val cell: LayoutCell,
    private val descriptor: ActionDescriptor?,
    private val container: WebControlView,
    private val actionsContext: ActionExecutor
) : FrameLayout(context) {

    /**
     * Builds the view of the cell's content and adds it; does nothing for a cell without content.
     */
    fun render() {
        removeAllViews()
        val view = cell.content?.createView(context, cloudApplication, descriptor, container, actionsContext) ?: return
        addView(view, getChildLayoutParams(view))
        updateClickListener()
    }

    /** The layout params of the content [view]: full width, its own height. */
    open fun getChildLayoutParams(view: View): ViewGroup.LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    /** Called after the content was added; subclasses set up the element's clicks here. */
    open fun updateClickListener() {}
}
