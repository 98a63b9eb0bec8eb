/*
 * Lists a map field's places as rows instead of drawing a map. render sizes a scroll area once,
 * and each bindData rebuilds the rows from the view model: the current position first when asked,
 * then one row per item. A tap goes through select, which stores the item, rebuilds the rows so
 * the highlight moves, and then starts the select action in a coroutine.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.MapControl
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import kotlinx.coroutines.launch

/**
 * A map field shown without a map service: the current position, when the field asks for it,
 * and a list of the places of the field's items, each with its name and coordinates. A tap on a
 * place selects it: it is stored as the selected item and the select action runs on it.
 */
@SuppressLint("ViewConstructor")
class MapView(
    context: Context,
    cloudApplication: CloudApplication,
    private val map: MapControl,
    valueSource: ActionDescriptor?,
    container: WebControlView,
    actionsContext: ActionExecutor
) : ExpandingControl(context, cloudApplication, map, valueSource, container, actionsContext) {

    private lateinit var places: LinearLayout

    override fun isFullScreen(): Boolean = map.fullScreen

    override fun render() {
        orientation = VERTICAL
        places = LinearLayout(context).apply { orientation = VERTICAL }
        // Full screen wins. Next comes a percentage of the container's default height, for example
        // 40 percent of 900 px gives 360 px. Then a fixed height in dp, and otherwise the
        // content's own height.
        val height = when {
            map.fullScreen -> ViewGroup.LayoutParams.MATCH_PARENT
            !map.percentHeight.isNaN() && (fieldContainer?.defaultHeight ?: 0) > 0 ->
                (fieldContainer!!.defaultHeight * map.percentHeight / 100).toInt()
            map.height > 0 -> ImageUtils.dpToPx(map.height)
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        val scroll = ScrollView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.map_background))
            addView(places)
        }
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, height))
    }

    override fun bindData() {
        // Clearing first stops each rebind, which every tap triggers, from stacking duplicate
        // rows.
        places.removeAllViews()
        if (map.showCurrentPosition) {
            places.addView(row(context.getString(
                R.string.map_current_position,
                viewModel.resolve(map.currentLatitude).orEmpty(),
                viewModel.resolve(map.currentLongitude).orEmpty()
            )))
        }
        val selected = viewModel.resolveValue(map.selectedItem)
        // A value that is not a list yields no rows, and list entries that are not
        // ActionDescriptor are skipped.
        val items = viewModel.resolveValue(map.items) as? List<*> ?: emptyList<Any?>()
        items.filterIsInstance<ActionDescriptor>().forEach { item ->
            val name = map.displayMember?.let { item.get(it) } ?: ""
            val latitude = map.latitude?.let { item.get(it) } ?: ""
            val longitude = map.longitude?.let { item.get(it) } ?: ""
            // Missing members give empty parts, so an item with only a name shows as "Depot (, )".
            places.addView(row("$name ($latitude, $longitude)").apply {
                // Selection is by identity, so an equal but distinct object is not highlighted.
                isSelected = item === selected
                if (isSelected) setBackgroundColor(ContextCompat.getColor(context, R.color.map_selection))
                setOnClickListener { select(item) }
            })
        }
    }

    private fun select(item: ActionDescriptor) {
        // A binding such as "{Selected}" is trimmed to the path "Selected". If it is null or
        // blank, nothing is stored, but the rebind and the action still run.
        map.selectedItem?.trim('{', '}', ' ')?.takeIf { it.isNotEmpty() }?.let { viewModel.setValue(it, item) }
        bindData()
        map.selectAction?.let { action -> launch { actionExecutor?.executeAction(action, item) } }
    }

    private fun row(text: String) = TextView(context).apply {
        AppField.TextStyle.Text.applyStyle(this)
        val padding = ImageUtils.dpToPx(8)
        setPadding(padding, padding, padding, padding)
        setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_dialog_map, 0, 0, 0)
        this.text = text
    }
}
