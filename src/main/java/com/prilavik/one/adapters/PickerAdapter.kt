/*
 * Spinner choices: a null entry at position 0 followed by the given items, each shown through
 * displayText in both the closed spinner and its drop-down, reusing recycled views when given.
 * positionOf relies on getPosition, which matches by equals and returns -1 when absent, lifted to
 * 0; for items [a, b], b is at 2 and null is at 0.
 */
package com.prilavik.one.adapters

import android.content.Context
import android.view.LayoutInflater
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

    private val inflater = LayoutInflater.from(context)

    /** The position of [value], or 0 (nothing chosen) when it is not a choice. */
    fun positionOf(value: Any?): Int = getPosition(value).coerceAtLeast(0)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        showText(convertView ?: inflater.inflate(android.R.layout.simple_spinner_item, parent, false), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        showText(convertView ?: inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false), position)

    /**
     * Both layouts used here have a TextView root, so the cast holds for new and recycled views.
     */
    private fun showText(view: View, position: Int): View = view.apply {
        (this as TextView).text = displayText(getItem(position), displayMember)
    }
}
