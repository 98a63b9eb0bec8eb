package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.views.FooterBar.FooterFirstElement
import com.prilavik.one.views.WebControlView
import com.prilavik.one.views.CellView
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Denotes a single row of cells.
 */
@Suppress("LeakingThis")
open class LayoutRow(
    json: JSONObject,
    dataVersion: Int,
    parent: AppField<*>?
) : AppField<View>(json, dataVersion, parent) {

    /**
     * The height of this row, the sum of the heights of its cells.
     */
    val height: Int

    /**
     * The cells that are contained in this row.
     */
    val cells: List<LayoutCell>

    /**
     * A JSONException here discards every cell, including any already built, and leaves the row
     * with no cells. That happens when "Cells" is missing, is not an array, or has an entry that
     * is not an object.
     */
    init {
        val cellKey = "Cells"
        cells = try {
            val array = json.getJSONArray(cellKey)
            val length = array.length()
            val cellList = ArrayList<LayoutCell>(length)
            for (i in 0 until length) {
                val cellJson = array.getJSONObject(i)
                // Footer rows create their cells as FooterCellControl
                val key = if (this is FooterRow) "FooterCellControl" else null
                // This runs inside the base constructor, yet a FooterRow is already a FooterRow
                // here, so the check works. Unknown types and fields that are not cells are left
                // out.
                val cell = ActionFactory.create(cellJson, dataVersion, this, key) as? LayoutCell
                if (cell != null) cellList.add(cell)
            }
            cellList.toList()
        } catch (e: JSONException) {
            Logger.error(String.format("There was an error parsing LayoutRow data. JSON: %s", json.toString()), e)
            emptyList()
        }
        // This must come after cells is assigned. For example, cells 40 and 60 high give 100, and
        // an empty or failed parse gives 0.
        height = cells.sumBy { it.height }
    }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        descriptor: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): CellView = CellView(
        context,
        cloudApplication,
        this,
        descriptor,
        container,
        actionsContext
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class is compared, so a LayoutRow never equals a FooterRow that holds the same
        // data.
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LayoutRow

        if (height != other.height) return false
        if (cells != other.cells) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Uses the same fields as equals, so equal rows hash alike.
        result = 31 * result + height
        result = 31 * result + cells.hashCode()
        return result
    }

    /**
     * A row whose cells are footer cells.
     */
    class FooterRow(
        json: JSONObject,
        dataVersion: Int,
        parent: AppField<*>?
    ) : LayoutRow(json, dataVersion, parent) {

        /**
         * Footer rows render as FooterFirstElement, which stands in for the CellView, and the
         * descriptor is not passed on.
         */
        override fun createView(
            context: Context,
            cloudApplication: CloudApplication,
            descriptor: ActionDescriptor?,
            container: WebControlView,
            actionsContext: ActionExecutor
        ) : CellView =
            FooterFirstElement(context, cloudApplication, this, container, actionsContext)

        companion object
    }
}
