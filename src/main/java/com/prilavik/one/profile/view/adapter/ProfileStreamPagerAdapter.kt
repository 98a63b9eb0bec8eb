/*
 * Serves two pager pages, one for each ProfileStreamType constant, and uses that constant as the
 * page key. Each page is a FrameLayout added to the container, holding a stream layout and a
 * no-items layout, with the constant stored in a tag on the frame. isViewFromObject and
 * destroyItem find the page by comparing that tag. Page 0 hands the cards LiveData to the
 * callback, while page 1 does so only when both own-cards LiveData values are non-null.
 */
package com.prilavik.one.profile.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.viewpager.widget.PagerAdapter
import com.prilavik.one.R
import com.prilavik.one.model.Card
import com.prilavik.one.profile.viewmodels.ProfileViewModel

class ProfileStreamPagerAdapter(
    private val activity: Activity,
    private val viewModel: ProfileViewModel,
    private val viewCreatedCallback: (Context, View, LiveData<List<Card>>, LiveData<Boolean>) -> Unit
) : PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(activity)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val vg = FrameLayout(activity).also {
            container.addView(
                it,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        // Position indexes the enum, so 0 is MY_CARDS and 1 is MY_BOOKMARKS. This only works while
        // getCount matches the number of constants.
        val item: Any = ProfileStreamType.values()[position]
        layoutInflater.inflate(R.layout.profile_stream, vg, false).also {
            vg.addView(it)
            // The tag goes on the frame, not the inflated child, because the frame is the
            // container's direct child that destroyItem scans.
            vg.setTag(R.id.profile_stream_type, item)
        }
        // Passing a root attaches this layout to the frame, above the stream layout.
        layoutInflater.inflate(R.layout.profile_no_items, vg)

        when (position) {
            0 -> viewCreatedCallback.invoke(
                activity, vg, viewModel.cards,
                viewModel.cardsLoading
            )
            // If either value is null, the callback is never called and the page keeps no data
            // source.
            1 -> viewModel.ownCards?.also { ownCells ->
                viewModel.ownCardsLoading?.also { ownCellsLoading ->
                    viewCreatedCallback.invoke(
                        activity, vg, ownCells, ownCellsLoading
                    )
                }
            }
        }

        return item
    }

    /**
     * Removes the container child whose tag equals the key; if none matches, nothing is removed.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        (0 until container.childCount).map { container.getChildAt(it) }
            .firstOrNull { isViewFromObject(it, item) }
            ?.let { container.removeView(it) }
    }

    override fun isViewFromObject(view: View, item: Any): Boolean =
        view.getTag(R.id.profile_stream_type) == item


    override fun getCount() = 2
}
