/*
 * Contract for web-backed controls, plus a default helper that lets a full-screen expanding
 * control take the height left in defaultHeight. The helper waits for the next global layout and
 * subtracts rootView's bottom margin and its siblings' heights and margins. It also subtracts an
 * optional caller offset and the visible container children ahead of the first full-screen
 * ExpandingControl. That control then gets the remainder.
 */
package com.prilavik.one.views

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.children
import com.prilavik.one.core.media.picker.WebControlBase

interface WebControlView : WebControlBase {

    fun bindControl(control: ControlView<*>)

    fun requestBitmap(request: ImageRequest, callback: (Bitmap) -> Unit)

    val defaultHeight: Int

    /**
     * Implementers that do not override this property report -1.
     */
    override val defaultOffset: Int
        get() = -1

    fun handleFullScreenWebControl(
        rootView: ViewGroup,
        controlContainer: ViewGroup,
        defaultOffset: (() -> Int)? = null
    ) {
        // Measured heights are only valid after layout, so the work is deferred to the next layout
        // pass.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself on the first callback makes the listener one-shot; each call of
                // this method registers a fresh one.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val openVisuHeight = defaultHeight

                // A non-positive defaultHeight leaves every height untouched.
                if (openVisuHeight <= 0)
                    return

                var usedHeight = (rootView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                // Siblings of rootView are counted only when rootView is not itself the container.
                if (rootView != controlContainer) {
                    (rootView.parent as ViewGroup).apply {
                        for (i in 0 until childCount) {
                            getChildAt(i).run {
                                if (this == rootView) return@run

                                // Siblings count whatever their visibility, and their margins are
                                // not clamped, unlike the container children below.
                                usedHeight += measuredHeight
                                    .plus((layoutParams as ViewGroup.MarginLayoutParams).topMargin)
                                    .plus((layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
                            }
                        }
                    }
                }

                // This is the lambda parameter, which shadows the defaultOffset property; a null
                // lambda adds 0.
                usedHeight += defaultOffset?.invoke() ?: 0

                fun updateOpenVisuHeight(control: View, used: Int) {
                    (control.layoutParams as ViewGroup.MarginLayoutParams).run {
                        val controlExpandedHeight =
                            (openVisuHeight - used - bottomMargin - topMargin).coerceAtLeast(0)
                        if (controlExpandedHeight != height) {
                            height = controlExpandedHeight
                            control.layoutParams = this
                        }
                    }
                }

                controlContainer.children.run {
                    for (child in this) {
                        // Only the first full-screen ExpandingControl is resized; children after
                        // it are not measured.
                        if (child is ExpandingControl && child.isFullScreen()) {
                            updateOpenVisuHeight(child, usedHeight)
                            break
                        } else {
                            // GONE children take no space, but INVISIBLE ones still count, with
                            // negative margins clamped to 0.
                            if (child.visibility != View.GONE) {
                                usedHeight += child.measuredHeight
                                    .plus((child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.coerceAtLeast(0))
                                    .plus((child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin.coerceAtLeast(0))
                            }
                        }
                    }
                }
            }
        })
    }
}
