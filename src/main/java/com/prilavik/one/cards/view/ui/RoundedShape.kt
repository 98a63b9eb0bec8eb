/*
 * Fills its bounds with the primary colour, keeping the top edge square and rounding only the
 * bottom corners.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.shapes.Shape
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.imagetools.ImageUtils

/**
 * The background of a rounded card header: the header colour with rounded bottom corners.
 */
class RoundedShape(context: Context) : Shape() {

    /**
     * The 16 dp radius is converted to pixels once, when the shape is built.
     */
    private val radius = ImageUtils.dpToPx(CORNER_DP).toFloat()
    private val color = ContextCompat.getColor(context, R.color.colorPrimary)

    override fun draw(canvas: Canvas, paint: Paint) {
        // Colour, style and anti-aliasing are set on every draw because the Paint comes from the
        // caller.
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // The top corners are drawn square: the rounded rectangle extends a radius above the top.
        canvas.drawRoundRect(RectF(0f, -radius, width, height), radius, radius, paint)
    }

    private companion object {
        const val CORNER_DP = 16
    }
}
