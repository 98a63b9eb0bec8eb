package com.prilavik.one.views

import android.widget.RelativeLayout

/**
 * A field view that holds a tappable button area, such as a button or an e-mail field. A footer
 * element that holds one passes its own clicks to the button area. By default the view is a
 * button that neither expands nor collapses.
 */
interface ActionHost : Expandable {

    /** The area that runs the action when tapped; null while the view has none. */
    val buttonArea: RelativeLayout?
        get() = null

    /** Whether the view shows a button. */
    fun isButton(): Boolean = true

    /** Whether a tap on the button area runs an action. */
    fun isButtonAreaClickable(): Boolean = buttonArea?.isClickable == true

    override fun setExpandListener(listener: Expandable.ExpandListener) {}

    override fun isExpanded(): Boolean = false

    override fun isCollapsed(): Boolean = true
}
