package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.LayoutRow
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * Shows the cells of a [LayoutRow] side by side, each taking its weight's share of the width.
 */
@SuppressLint("ViewConstructor")
open class CellView(
    context: Context,
    cloudApplication: CloudApplication,
    row: LayoutRow,
    descriptor: ActionDescriptor?,
    container: WebControlView,
    actionsContext: ActionExecutor
) : LinearLayout(context) {

    /** The first cell view that is not gone; null when there is none. */
    var child: View? = null
        private set

    init {
        orientation = HORIZONTAL
        row.cells.forEach { cell ->
            val height = if (cell.height > 0) ImageUtils.dpToPx(cell.height) else LayoutParams.WRAP_CONTENT
            addView(
                cell.createView(context, cloudApplication, descriptor, container, actionsContext),
                LayoutParams(0, height, cell.weight)
            )
        }
        updateBackground()
    }

    /**
     * Finds the first shown cell again, after the cells' visibility changed. Subclasses restyle
     * the cells here.
     */
    open fun updateBackground() {
        child = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.visibility != View.GONE }
    }
}
