// STAND-IN for ViewPagerIndicator 2.4.1 (com.viewpagerindicator.CirclePageIndicator), which is served
// here only as an apklib on the support-library ViewPager: a row of dots, one per page of an androidx
// ViewPager, the current page's dot filled. Only the members the app calls.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.viewpager.widget.ViewPager

class CirclePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), ViewPager.OnPageChangeListener {

    private val radius = 4 * resources.displayMetrics.density
    private val gap = 3 * radius
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = radius / 3
        color = Color.GRAY
    }
    private var pager: ViewPager? = null
    private var current = 0

    /** Shows the pages of [view] and follows its page changes. */
    fun setViewPager(view: ViewPager) {
        pager?.removeOnPageChangeListener(this)
        pager = view
        view.addOnPageChangeListener(this)
        current = view.currentItem
        invalidate()
    }

    /** The colour of the current page's dot. */
    fun setFillColor(@ColorInt color: Int) {
        fillPaint.color = color
        invalidate()
    }

    /** Redraws the dots after the pager's pages changed. */
    fun notifyDataSetChanged() {
        current = pager?.currentItem ?: 0
        requestLayout()
        invalidate()
    }

    private val count: Int
        get() = pager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * gap + paddingLeft + paddingRight).toInt()
        val height = (2 * radius + strokePaint.strokeWidth + paddingTop + paddingBottom).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dots = count
        if (dots <= 1) return
        val start = (width - dots * gap) / 2 + gap / 2
        val cy = height / 2f
        for (i in 0 until dots) {
            val cx = start + i * gap
            canvas.drawCircle(cx, cy, radius, if (i == current) fillPaint else strokePaint)
        }
    }

    override fun onPageSelected(position: Int) {
        current = position
        invalidate()
    }

    /**
     * Scroll progress is ignored, so the filled dot jumps when a page is selected; the library's
     * indicator moves it along with the drag unless snap is set.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
