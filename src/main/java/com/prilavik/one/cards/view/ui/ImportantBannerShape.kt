/*
 * Draws a right triangle over the top corner of a card at the end of the row, resized whenever the
 * shape's bounds change.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.shapes.Shape
import androidx.core.content.ContextCompat
import com.prilavik.one.R

/**
 * The corner flag of an important card: a triangle filling the top-end corner of its bounds, in
 * the important colour.
 */
class ImportantBannerShape(context: Context) : Shape() {

    private val color = ContextCompat.getColor(context, R.color.card_important_banner)

    private val path = Path()

    /**
     * The path runs from top-left to top-right to bottom-right; for 40×40 bounds, the top and
     * right edges are the triangle's legs and the diagonal is its hypotenuse.
     */
    override fun onResize(width: Float, height: Float) {
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(width, 0f)
        path.lineTo(width, height)
        path.close()
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        canvas.drawPath(path, paint)
    }
}
