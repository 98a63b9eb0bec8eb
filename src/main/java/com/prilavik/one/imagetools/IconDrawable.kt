/*
 * Wraps a bundled drawable and forwards drawing, alpha, colour filter, tint and bounds to it,
 * adding only an adjustable size. setSize stores the size reported as intrinsic and resizes the
 * bounds to match. onBoundsChange passes every bounds change to the wrapped icon, so it always
 * draws in this drawable's bounds. The factory mutates the loaded drawable, so tinting one
 * instance leaves other users of the same resource untouched.
 */
package com.prilavik.one.imagetools

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions2.ImageControl

/**
 * An icon bundled with the app, drawn at a size set with [setSize] (its own size until then) and
 * tintable through [setTint] / [setTintList].
 */
class IconDrawable private constructor(private val icon: Drawable) : Drawable() {

    /**
     * Until setSize, the wrapped drawable's own intrinsic size is reported, which is -1 for
     * drawables that have none.
     */
    private var width = icon.intrinsicWidth
    private var height = icon.intrinsicHeight

    /** Draws the icon at [width] × [height] pixels from now on. */
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // The top-left corner stays and only the size changes: bounds (10, 20, 34, 44) with
        // setSize(48, 48) become (10, 20, 58, 68).
        setBounds(bounds.left, bounds.top, bounds.left + width, bounds.top + height)
        invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun onBoundsChange(bounds: Rect) {
        icon.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon.colorFilter = colorFilter
    }

    override fun setTintList(tint: ColorStateList?) {
        icon.setTintList(tint)
    }

    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        icon.setTintMode(tintMode)
    }

    /**
     * Always reports translucent, whatever the icon's pixels, so nothing behind it is assumed
     * covered.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        /** The bundled drawable [res] as an icon, or null when it cannot be loaded. */
        fun fromResource(@DrawableRes res: Int): IconDrawable? =
            ContextCompat.getDrawable(PrilavikOne.instance, res)?.let { IconDrawable(it.mutate()) }

        /**
         * The bundled icon an image control names, or null when it names none that the app has
         * (its image is then loaded from its URL).
         */
        fun fromImageControl(c: ImageControl): IconDrawable? {
            val name = c.iconName ?: return null
            val app = PrilavikOne.instance
            // getIdentifier returns 0 when the app's package has no drawable of that name. This
            // method maps that to null.
            val res = app.resources.getIdentifier(name, "drawable", app.packageName)
            return if (res == 0) null else fromResource(res)
        }
    }
}
