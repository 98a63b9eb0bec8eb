/*
 * Shows a carousel control as a swipeable pager with dot indicators. render inflates the layout,
 * sizes the pager from the control's aspect ratio and wires the shared adapter and the dots to it.
 * bindData fills that adapter from the control's fixed frame list or, when there is none, from a
 * list resolved through the view model, then refreshes pager and dots.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilavik.one.R
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.actions2.Carousel
import com.prilavik.one.utils.Logger
import kotlinx.android.synthetic.main.app_carousel_field.view.*

@SuppressLint("ViewConstructor")
class AppCarouselField(
    context: Context,
    cloudApplication: CloudApplication,
    carouselControl: Carousel,
    valueSource: ActionDescriptor?
) : ControlView<Carousel>(
    context,
    cloudApplication,
    carouselControl,
    valueSource
) {

    init {
        fullWidthLayoutFlag = true
    }

    // Built on first access, and the cast throws ClassCastException if the view's context is not
    // an Activity.
    private val adapter by lazy { ImageCarouselAdapter(context as Activity, cloudApplication, valueSource) }

    override fun render() {
        inflate(context, R.layout.app_carousel_field, this)
        orientation = LinearLayout.VERTICAL

        view_pager.apply {
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                // ConstraintLayout reads this string as a width-to-height ratio, so an aspectRatio
                // of 1.5 becomes "1.5".
                dimensionRatio = oneControl.aspectRatio.toString()
                // Reassigning the edited params makes the pager request a new layout with the
                // ratio applied.
                layoutParams = this
            }
        }

        view_pager.adapter = adapter
        // The adapter is attached first so the indicator can read the pager's page count.
        dots.setViewPager(view_pager)

        //Set the indicators to the stored accent color, if any
        AuthPreferences.accentColor().get()?.let {
            dots.setFillColor(it)
        }
    }

    override fun bindData() {
        // The value source is set first, so the visibility filter of setItems reads it.
        adapter.setValueSource(viewModel)
        // A static frameList wins; the frames key is only resolved when frameList is null.
        oneControl.frameList?.let { adapter.setItems(it) }
            ?: run {
                viewModel.resolveValue(oneControl.framesKey())?.let {
                    if (it is List<*>) {
                        try {
                            // The cast is unchecked, so a wrong element type only fails inside
                            // toFrames; the exception is caught below and the items are left
                            // unchanged.
                            adapter.setItems(Carousel.Frame.toFrames(it as List<ActionDescriptor>))
                        } catch (e: ClassCastException) {
                            Logger.d("Could not parse dynamic carousel frames.", e)
                        }
                    } else {
                        Logger.d("Dynamic carousel frame model value is something different than a list.")
                    }
                }
            }
        // Both are refreshed so the dot count matches the new pages.
        adapter.notifyDataSetChanged()
        dots.notifyDataSetChanged()
    }
}
