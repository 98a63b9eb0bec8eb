/*
 * A page listener that asks the input method manager to hide the soft keyboard on each page
 * selection and ignores scroll events.
 */
package com.prilavik.one.adapters

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.viewpager.widget.ViewPager

/**
 * Hides the keyboard when the user moves to another tab page, so it does not stay up for an
 * input of the page left.
 */
class TabPageChangeListener(private val viewPager: ViewPager, private val context: Context) : ViewPager.OnPageChangeListener {

    override fun onPageSelected(position: Int) {
        val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the pager's window token, so the keyboard of the window holding the pager is
        // hidden.
        keyboard.hideSoftInputFromWindow(viewPager.windowToken, 0)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
