/*
 * Applies one digit's colour from the view model to the matching confirm image; a null colour
 * removes the filter instead.
 */
package com.prilavik.one.auth.view.ui

import androidx.lifecycle.Observer

internal class PinConfirmIndicatorObserver constructor(
    private val index: Int,
    private val fragment: PinConfirmFragment
) : Observer<Int> {

    override fun onChanged(color: Int?) = if (color == null) {
        fragment.confirmViews[index].clearColorFilter()
    } else {
        fragment.confirmViews[index].setColorFilter(color)
    }
}
