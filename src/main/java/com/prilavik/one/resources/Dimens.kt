/*
 * Gives layout sizes as whole pixels for the current display; nothing is cached, and each access
 * reads its resource again.
 */
package com.prilavik.one.resources

import com.prilavik.one.PrilavikOne
import com.prilavik.one.R

/**
 * Layout sizes in pixels, read from the dimen resources.
 */
object Dimens {

    /**
     * getDimensionPixelSize rounds the scaled value to an integer, and a non-zero size never
     * rounds down to 0.
     */
    private fun px(id: Int) = PrilavikOne.instance.resources.getDimensionPixelSize(id)

    /** The side margin of fields on the card detail screen. */
    val detailMargin: Int
        get() = px(R.dimen.detail_margin)

    /** The side margin of fields in a card list. */
    val listMargin: Int
        get() = px(R.dimen.list_margin)

    /** The vertical space between fields. */
    val spacing: Int
        get() = px(R.dimen.field_spacing)

    /** The padding around a screen's content. */
    val screenPadding: Int
        get() = px(R.dimen.screen_padding)

    /** The space between an icon and its text. */
    fun iconSpacing(): Int = px(R.dimen.icon_spacing)
}
