package com.prilavik.one.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.prilavik.one.actions2.displayText

/**
 * The choices of a picker: an empty entry for "nothing chosen", then [items], each shown by its
 * [displayMember] value.
 */
class PickerAdapter(context: Context, items: List<*>, private val displayMember: String?) :
    ArrayAdapter<Any?>(context, android.R.layout.simple_spinner_item, listOf<Any?>(null) + items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /** The position of [value], or 0 (nothing chosen) when it is not a choice. */
    fun positionOf(value: Any?): Int = getPosition(value).coerceAtLeast(0)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        showText(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        showText(super.getDropDownView(position, convertView, parent), position)

    private fun showText(view: View, position: Int): View = view.apply {
        (this as TextView).text = displayText(getItem(position), displayMember)
    }
}
