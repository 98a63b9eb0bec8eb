// STAND-IN for PhotoView (com.github.chrisbanes:PhotoView, served only by JitPack): an ImageView that fits its
// image to the view and, while zoomable, scales it with a pinch and pans it with a drag. Only setZoomable is called.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image view with pinch zoom, from 1x (image fitted into the view) to 3x. */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var zoomable = true
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val current = scale
            val target = (current * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            zoomMatrix.postScale(target / current, target / current, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    /** False while the ImageView constructor runs (it may set an image before these fields exist). */
    private var ready = false

    init {
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        fitImage()
    }

    /** The current zoom factor: 1 is the fitted image. */
    val scale: Float
        get() = FloatArray(9).also { zoomMatrix.getValues(it) }[Matrix.MSCALE_X]

    /** Turns pinch zoom on or off; turning it off returns to the fitted image. */
    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
        if (!zoomable) {
            zoomMatrix.reset()
            applyMatrix()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    /**
     * Only pinch zoom and a one-finger drag are handled; unlike PhotoView, a double tap does not
     * zoom and a drag stops dead without a fling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomable || drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                applyMatrix()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        if (event.pointerCount > 1) {
            // After a pinch the drag continues from the remaining finger.
            lastX = event.getX(0)
            lastY = event.getY(0)
        }
        return true
    }

    private fun fitImage() {
        val d = drawable
        if (d == null || width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) {
            baseMatrix.reset()
        } else {
            baseMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        zoomMatrix.reset()
        applyMatrix()
    }

    /** Keeps the zoomed image over the view (no empty border beyond the fitted image) and shows it. */
    private fun applyMatrix() {
        val d = drawable
        if (d != null) {
            val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            drawMatrix.set(baseMatrix)
            drawMatrix.postConcat(zoomMatrix)
            drawMatrix.mapRect(rect)
            val dx = when {
                rect.width() <= width -> (width - rect.width()) / 2 - rect.left
                rect.left > 0 -> -rect.left
                rect.right < width -> width - rect.right
                else -> 0f
            }
            val dy = when {
                rect.height() <= height -> (height - rect.height()) / 2 - rect.top
                rect.top > 0 -> -rect.top
                rect.bottom < height -> height - rect.bottom
                else -> 0f
            }
            zoomMatrix.postTranslate(dx, dy)
        }
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        imageMatrix = drawMatrix
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 3f
    }
}
