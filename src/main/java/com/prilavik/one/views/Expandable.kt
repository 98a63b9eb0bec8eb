/*
 * Contract for views that report expanded or collapsed state and announce changes.
 */
package com.prilavik.one.views

interface Expandable {
    fun setExpandListener(listener: ExpandListener)
    fun isExpanded(): Boolean
    fun isCollapsed(): Boolean

    interface ExpandListener {
        fun onExpandChanged()
    }
}
