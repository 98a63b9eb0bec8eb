/*
 * Builds a horizontal row in code: a fixed-size icon, a title that takes the remaining width, and
 * a time label. bind stores the card and fills all three views. refresh only recomputes the time
 * text from the stored card, so callers can update it again without binding again.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.Card

/**
 * The one-line header of a card: the icon and name of the card's source and how long ago the card
 * arrived.
 */
class SlimSourceHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val title = TextView(context)
    private val time = TextView(context)

    private var card: Card? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Sizes are converted from dp: a 20 dp square icon with an 8 dp gap before the title.
        val iconSize = ImageUtils.dpToPx(20)
        addView(icon, LayoutParams(iconSize, iconSize).apply { marginEnd = ImageUtils.dpToPx(8) })
        title.maxLines = 1
        // A width of 0 with weight 1 gives the title whatever space the icon and time leave, so a
        // long name stays on one line and does not push the time off the row.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        time.maxLines = 1
        addView(time, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows the source of [card]; the icon is loaded when the card names one.
     */
    fun bind(card: Card) {
        this.card = card
        title.text = card.sourceTitle
        val iconUrl = card.sourceIcon
        if (iconUrl.isNullOrBlank()) {
            // The drawable is cleared and the view made GONE, so a header bound again shows no old
            // icon and the title moves to the start.
            icon.setImageDrawable(null)
            icon.visibility = GONE
        } else {
            icon.visibility = VISIBLE
            ImageLoader.loadImage(this, iconUrl, icon)
        }
        refresh()
    }

    /**
     * Updates the relative time ("5 minutes ago") to now.
     */
    fun refresh() {
        // Before any bind, or when the timestamp is 0, the label is emptied; otherwise
        // MINUTE_IN_MILLIS as the smallest unit gives text such as "5 minutes ago" rather than
        // seconds.
        val timestamp = card?.timestamp ?: 0L
        time.text = if (timestamp > 0) {
            DateUtils.getRelativeTimeSpanString(
                timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
            )
        } else {
            null
        }
    }
}
