package com.prilavik.one.views

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.prilavik.one.R
import com.prilavik.one.imagetools.ImageUtils

/**
 * A "back to the top" button over the content of a screen. It shows while the host's scroll view
 * is scrolled down; a tap, or the back key, scrolls the content back to the top.
 */
@SuppressLint("ViewConstructor")
class HeaderHolder private constructor(private val host: Host, activity: Activity) :
    AppCompatImageButton(activity) {

    /** A screen that has a HeaderHolder. */
    interface Host {
        /** The HeaderHolder's callback, which the screen calls on pause and on back. */
        var headerCallback: Callback?

        /** The view that scrolls the screen's content. */
        fun getScrollView(): View?
    }

    /** What a screen tells its HeaderHolder. */
    interface Callback {
        fun onPause()

        /** True when the back key was used up. */
        fun handleBack(): Boolean
    }

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { update() }

    init {
        setImageResource(R.drawable.ic_prilavik_arrow_up)
        setBackgroundResource(R.drawable.button_rounded_background)
        contentDescription = activity.getString(R.string.back_to_top)
        visibility = GONE
        setOnClickListener { scrollToTop() }
        host.headerCallback = object : Callback {
            override fun onPause() {
                visibility = GONE
            }

            override fun handleBack(): Boolean {
                if (visibility != VISIBLE) return false
                scrollToTop()
                return true
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    private fun update() {
        visibility = if ((host.getScrollView()?.scrollY ?: 0) > 0) VISIBLE else GONE
    }

    private fun scrollToTop() {
        host.getScrollView()?.scrollTo(0, 0)
        visibility = GONE
    }

    companion object {
        /** A HeaderHolder for [host], an activity that is a [Host], to add to its CoordinatorLayout. */
        fun create(host: Activity): View = HeaderHolder(host as Host, host).apply {
            val margin = ImageUtils.dpToPx(16)
            layoutParams = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins(margin, margin, margin, margin)
            }
        }
    }
}
