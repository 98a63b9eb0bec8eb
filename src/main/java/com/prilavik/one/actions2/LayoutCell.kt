/*
 * Describes one cell of a row. The cell's content field is parsed through ActionFactory when the
 * cell is constructed, and createView wraps that field's view in a FrameLayout with an optional
 * minimum height. createView does not use weight. FooterCell replaces the frame with a
 * FooterBar.FooterElement, which renders itself from the cell.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.FooterBar
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * One cell of a LayoutRow, read from `{Height, Weight, Content: {...}}`: the field it shows, its
 * height in dp (0 to fit the field) and its share of the row's width.
 */
open class LayoutCell(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    /** The height of the cell in dp; 0 when it fits its content. */
    val height: Int = json.optInt("Height")

    /** The cell's share of the row's width. */
    val weight: Float = json.optDouble("Weight", 1.0).toFloat()

    /** The field the cell shows. */
    val content: AppField<*>? = json.optJSONObject("Content")?.let { ActionFactory.create(it, version, this) }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = FrameLayout(context).apply {
        // Height is only a minimum, so taller content still grows the cell; for example, Height 48
        // with 60 dp tall content gives a 60 dp cell.
        if (height > 0) minimumHeight = ImageUtils.dpToPx(height)
        // A missing or unbuildable Content leaves an empty frame; otherwise the cell passes its
        // own view model down unchanged.
        content?.let { addView(it.createView(context, cloudApplication, viewModel, container, actionsContext)) }
    }

    /**
     * A cell of a footer row, shown as a [FooterBar.FooterElement]: a button in it fills the
     * element and takes the element's clicks.
     */
    class FooterCell(json: JSONObject, version: Int, parent: AppField<*>?) : LayoutCell(json, version, parent) {

        /**
         * The footer element receives the cell but no view model, and render runs right after
         * construction so the element arrives filled in.
         */
        override fun createView(
            context: Context,
            cloudApplication: CloudApplication,
            viewModel: ActionDescriptor?,
            container: WebControlView,
            actionsContext: ActionExecutor
        ): View = FooterBar.FooterElement(context, cloudApplication, this, container, actionsContext).apply { render() }
    }
}
