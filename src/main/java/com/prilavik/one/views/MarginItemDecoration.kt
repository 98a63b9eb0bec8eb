package com.prilavik.one.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the items of a vertical list: [marginPx] on the left, right and bottom of every item, and
 * above the first one.
 */
class MarginItemDecoration(private val marginPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = marginPx
        outRect.left = marginPx
        outRect.right = marginPx
        outRect.bottom = marginPx
    }
}
