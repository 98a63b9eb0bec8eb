/*
 * Provides bitmap and drawable helpers for icons, avatars and photos, and rewrites image URLs to
 * carry a scale suffix that fits the display density. Drawing goes through a Canvas into new
 * ARGB_8888 bitmaps: createTextBitmap passes its result to toRoundedBitmap to make circular
 * initials, which setUserAvatar either shows directly or uses as a placeholder. An image control
 * is shown as an IconDrawable sized to defaultActionIconSize, or else its resolved URL is handed
 * to ImageLoader, and resolveImageSource chains URL resolution, normalization and the scale-suffix
 * rewrite. Photo loading runs on the IO dispatcher: getBestScaleFactor reads only the bounds, then
 * getScaledPhotoFromUri decodes at that sample size and applyExifRotation turns the result.
 */
package com.prilavik.one.imagetools

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.exifinterface.media.ExifInterface
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.AppSettings
import com.prilavik.one.actions2.ImageControl
import com.prilavik.one.appusage.UserData
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.DateFormats
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.regex.Pattern
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtils {
    data class Size(val width: Int, val height: Int)

    /**
     * One matcher is reused through reset for every check, and it matches exactly three characters
     * (an at sign, one digit, then x or X), which is why resolveImageUrl looks at the three
     * characters before the extension.
     */
    private val scaleSuffixMatcher = Pattern.compile("@\\d[xX]").matcher("")

    /**
     * Scales the bitmap to size, then masks it with an anti-aliased rounded rectangle; a negative
     * radius is treated as 0, which gives square corners. A new bitmap is returned and the input
     * is not drawn into.
     */
    fun toRoundedBitmap(bitmap: Bitmap, radius: Int, size: Size = Size(152, 152)): Bitmap {
        val radiusF = if (radius < 0) 0f else radius.toFloat()
        val scaledBm = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        val output = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        /**
         * Clears to fully transparent, so pixels outside the rounded rectangle stay transparent in
         * the output.
         */
        canvas.drawARGB(0, 0, 0, 0)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        val rect = Rect(0, 0, scaledBm.width, scaledBm.height)
        val rectF = RectF(rect)
        canvas.drawRoundRect(rectF, radiusF, radiusF, paint)
        /**
         * SRC_IN keeps the scaled bitmap only where the white rounded rectangle was already drawn,
         * so the shape acts as a mask and the two draws must happen in this order.
         */
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaledBm, rect, rect, paint)
        return output
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Tracks activities whose window flags were already changed; the weak keys let finished
     * activities be collected without explicit removal.
     */
    private val flaggedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * The flag change runs once per activity, while the color is set on every call.
     */
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        val window: Window = activity.window
        if (!flaggedActivities.contains(activity)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            flaggedActivities.add(activity)
        }
        window.statusBarColor = color
    }

    /**
     * Returns null and logs a warning when context is null, instead of throwing.
     */
    fun getDrawable(context: Context?, @DrawableRes drawable: Int): Drawable? {
        if (context != null) {
            return context.getDrawable(drawable)
        } else {
            Logger.warn("ImageUtils.getDrawable - context is null")
        }
        return null
    }

    /**
     * These are computed when ImageUtils is first accessed, so PrilavikOne.instance must
     * already work by then.
     */
    @JvmField
    val defaultActionIconSize = getDimenPixelSize(R.dimen.default_action_icon_size)
    @JvmField
    val defaultIconSize = getDimenPixelSize(R.dimen.default_icon_size)
    val presetProfileSize = getDimenPixelSize(R.dimen.preset_profile_size)

    /**
     * Draws the uppercased text centered on a light grey square, then rounds the square into a
     * circle. Text size is height / 2.4, so the default 96 px side gives 40 px text.
     */
    fun createTextBitmap(
        text: String,
        size: Size = Size(96, 96)
    ): Bitmap {
        val bitmapPaint = Paint()
        val textPaint = Paint()

        bitmapPaint.color = Color.parseColor("#dddddd")
        textPaint.color = Color.parseColor("#333333")
        textPaint.textSize = size.height / 2.4f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true

        val bitmap = Bitmap.createBitmap(
            size.width,
            size.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        val x = canvas.width / 2f
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the middle of the glyphs sits on the vertical center.
        val y = canvas.height / 2f - (textPaint.descent() + textPaint.ascent()) / 2

        canvas.drawRect(
            0f, 0f, size.width.toFloat(), size.height.toFloat(), bitmapPaint
        )
        canvas.drawText(text.uppercase(Locale.getDefault()),
            x,
            y,
            textPaint
        )

        // A radius of half the side makes the corners meet, so the result is round, at the
        // requested size.
        return ImageUtils.toRoundedBitmap(bitmap, size.width / 2, size)
    }


    // Rotates the bitmap according to the EXIF orientation of the image at the uri
    @JvmStatic
    fun applyExifRotation(context: Context, bitmap: Bitmap, uri: Uri): Bitmap {
        var stream: InputStream? = null
        try {
            stream = context.contentResolver.openInputStream(uri) ?: return bitmap
            val exifInterface = ExifInterface(stream)
            var newBitmap = bitmap
            // Tag values 6, 3 and 8 map to rotations of 90, 180 and 270 degrees here.
            when(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)?.lowercase(Locale.getDefault())) {
                "6" -> newBitmap = rotateBitmap(bitmap, 90)
                "3" -> newBitmap = rotateBitmap(bitmap, 180)
                "8" -> newBitmap = rotateBitmap(bitmap, 270)
            }
            return newBitmap
        } catch (e: IOException) {
            Logger.warn("Unable to access image at $uri to check for rotation.", e)
        } finally {
            // Close errors are ignored so they cannot replace the result already chosen.
            try {
                stream?.close()
            } catch (e: IOException) { }
        }
        return bitmap
    }

    /**
     * The matrix rotation yields a new bitmap, and for 90 and 270 degrees its width and height are
     * swapped relative to the source. Filtering is on.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val mtx = Matrix()
        mtx.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true)
    }

    /**
     * Returns true when something was applied: either the control's icon drawable, set at once at
     * defaultActionIconSize, or an ImageLoader request at that width for the source resolved from
     * viewModel. Returns false for a null or not-ready control, or when no source resolves.
     */
    fun bindImageControl(imageControl: ImageControl?, targetView: ImageView, viewModel: ActionDescriptor): Boolean {
        if (imageControl != null && imageControl.isReady()) {
            val drawable = getImageDrawable(imageControl)
            if (drawable != null) {
                drawable.setSize(defaultActionIconSize, defaultActionIconSize)
                targetView.setImageDrawable(drawable)
            } else {
                val source = imageControl.resolveSource(viewModel) ?: return false
                ImageLoader.loadImage(targetView, source, targetView, width = defaultActionIconSize)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Convenience getter for PrilavikOne.instance.resources.getDimensionPixelSize()
     */
    @JvmStatic
    fun getDimenPixelSize(@DimenRes id: Int): Int {
        return PrilavikOne.instance.resources.getDimensionPixelSize(id)
    }

    /**
     * @param id Id of a dimen value in the resources as a float.
     * @return The value of the dimen as a float.
     */
    fun getResourceFloat(@DimenRes id: Int): Float {
        val value = TypedValue()
        // The true argument resolves resource references before the value is read.
        PrilavikOne.instance.resources.getValue(id, value, true)
        return value.float
    }

    /** Returns an IconDrawable for the image control, or null if the control has no image source. **/
    @JvmStatic
    fun getImageDrawable(imageControl: ImageControl): IconDrawable? {
        if (!imageControl.hasIcon()) return null
        return IconDrawable.fromImageControl(imageControl)
    }

    /**
     * Sets Icon (or drawable) on left side of the text view
     */
    fun setTextViewIcon(icon: Drawable, textView: TextView) {
        // Only an IconDrawable is resized; any other drawable keeps its intrinsic size, since the
        // bounds are taken from it.
        if (icon is IconDrawable) {
            icon.setSize(defaultActionIconSize, defaultActionIconSize)
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
    }

    /** Shows this icon at the start of [target], as [setTextViewIcon] does. */
    fun IconDrawable.applyTo(target: TextView) = setTextViewIcon(this, target)

    /**
     * Shows this image control in [target] as [bindImageControl] does, with the picture's URL
     * resolved through the app's [settings]. Returns false when there is nothing to show.
     */
    fun ImageControl?.applyTo(target: ImageView, settings: AppSettings): Boolean {
        // Unlike bindImageControl, the URL comes from resolveUrl with settings, and the load
        // request fixes both width and height to defaultActionIconSize.
        if (this == null || !isReady()) return false
        val drawable = getImageDrawable(this)
        if (drawable != null) {
            drawable.setSize(defaultActionIconSize, defaultActionIconSize)
            target.setImageDrawable(drawable)
        } else {
            val url = resolveUrl(settings) ?: return false
            ImageLoader.loadImage(target, url, target, width = defaultActionIconSize, height = defaultActionIconSize)
        }
        return true
    }

    /**
     * A plain substring check: the URL counts as belonging to the app if either path pattern with
     * appId appears anywhere in it.
     */
    private fun isAppUrl(url: String, appId: String): Boolean {
        return url.contains("/applications/$appId") || url.contains("/api/v2/app/files/$appId")
    }

    private fun resolveImageUrl(url: String?, actionItem: ActionDescriptor): String? {
        if (url == null) return url
        if (!isAppUrl(url, actionItem.appId)) return url

        val resources = Resources.getSystem()
        val displayDensity = resources.displayMetrics.density

        // The extension is looked for in the file name of the path only: not in the host, not in
        // the query. Without one, the scale goes at the end of the path.
        val pathEnd = url.indexOfAny(charArrayOf('?', '#')).let { if (it < 0) url.length else it }
        val nameStart = url.lastIndexOf('/', pathEnd - 1) + 1
        // If the last dot lies before the file name, or there is no dot, the extension point falls
        // back to pathEnd, so ".../applications/abc/icon" gets its suffix appended at the end of
        // the path.
        val extensionPoint = url.lastIndexOf('.', pathEnd - 1).takeIf { it >= nameStart } ?: pathEnd
        // Three characters before the extension is where an existing suffix of the matcher's
        // length would start.
        var scalePosition = extensionPoint - 3
        var scale = ""
        var returnValue = url
        if (scalePosition >= nameStart) {
            val possibleScale: String = url.substring(scalePosition, extensionPoint)
            scaleSuffixMatcher.reset(possibleScale)
            if (scaleSuffixMatcher.matches()) {
                // This already has a scaling suffix; strip it.
                scale = possibleScale
                returnValue =
                    url.substring(0, scalePosition) + url.substring(extensionPoint)
            } else {
                // When those three characters are not a suffix, the new one goes directly before
                // the extension rather than replacing them.
                scalePosition = extensionPoint
            }
        } else {
            // No room for a scaling suffix before the extension; insert the scale right before it.
            scalePosition = extensionPoint
        }

        var desiredScale = ""

        // The checks run from the highest density down and the first match wins; "@4x" and "@1.5x"
        // are only used when serverVersion is at least 7, so density 4 with an older server gets
        // "@3x", and density 1.5 with an older server gets no suffix.
        if (actionItem.serverVersion >= 7 && displayDensity >= 4) {
            desiredScale = "@4x"
        } else if (displayDensity >= 3) {
            desiredScale = "@3x"
        } else if (displayDensity >= 2) {
            desiredScale = "@2x"
        } else if (actionItem.serverVersion >= 7 && displayDensity >= 1.5) {
            desiredScale = "@1.5x"
        }

        // When the desired suffix differs from the one found (ignoring case), it is inserted at
        // scalePosition; an empty desired suffix inserts nothing, which leaves a found suffix
        // removed.
        if (!desiredScale.equals(scale, ignoreCase = true)) {
            returnValue = returnValue.substring(0, scalePosition) + desiredScale + returnValue.substring(scalePosition)
        }

        return returnValue
    }

    /**
     * Takes the first two whitespace-separated parts of userName and keeps the first letter of
     * each part that passes DateFormats.hasText, so "ann lee smith" gives "al", which
     * createTextBitmap uppercases.
     */
    fun setUserAvatar(target: ImageView, userName: String, picUrl: String) {
        val initials = if (userName.isNotEmpty()) {
            val builder = StringBuilder()
            // An empty first part, produced by leading whitespace, still uses one of the two
            // slots.
            Regex("\\s+").split(userName, 0).withIndex().takeWhile { it.index < 2 }.forEach { part ->
                if (DateFormats.hasText(part.value)) {
                    builder.append(part.value[0])
                }
            }
            builder.toString()
        } else {
            userName
        }
        val image = createTextBitmap(initials)
        // A blank picUrl shows the initials bitmap directly. The current user's own URL, compared
        // ignoring case, is handed to UserData, and any other URL is loaded circle-cropped with
        // the initials as placeholder.
        if (picUrl.isNotBlank()) {
            if (picUrl.equals(UserData.imageUrl, true)) {
                UserData.showProfileImageIn(target)
            } else {
                ImageLoader.loadImage(
                    target,
                    picUrl,
                    target,
                    placeholderDrawable = BitmapDrawable(PrilavikOne.instance.resources, image),
                    circleCrop = true
                )
            }
        } else {
            target.setImageBitmap(image)
        }
    }
    @JvmStatic
    fun resolveImageSource(url: String?, viewModel: ActionDescriptor, removeScaleSuffix: Boolean): String? {
        // Null or blank input returns null, and each later step may also return null, which ends
        // the chain. A result from viewModel.resolve that starts with "?hash" is discarded.
        // normalizeUrl runs before resolveImageUrl, so the app-URL check sees the normalized form,
        // and applyToUrl runs last with removeScaleSuffix.
        if (url.isNullOrBlank()) return null
        return viewModel
            .resolve(url.replace("[chart]", ""))
            ?.takeUnless { it.startsWith("?hash") }
            ?.let { LanguageProvider.normalizeUrl(it) }
            ?.let { resolveImageUrl(it, viewModel) }
            ?.let { LanguageProvider.applyToUrl(it, removeScaleSuffix) }
    }

    /**
     * Decodes the drawable resource and stretches it to the full display size in pixels, without
     * keeping the aspect ratio and without filtering; FILL gravity makes the drawable fill
     * whatever bounds it is given.
     */
    fun createScaledDrawable(context: Activity, @DrawableRes drawable: Int): BitmapDrawable {
        val displaymetrics = DisplayMetrics()
        val wm = context.windowManager
        wm.defaultDisplay.getMetrics(displaymetrics)

        val b = Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(context.resources, drawable),
            displaymetrics.widthPixels, displaymetrics.heightPixels, false
        )
        val bd = BitmapDrawable(context.resources, b)
        bd.gravity = Gravity.FILL
        return bd
    }

    /**
     * Runs on the IO dispatcher. Returns null when the descriptor can't be opened or decoding
     * fails; otherwise it returns the bitmap decoded at the sample size from getBestScaleFactor,
     * then rotated by applyExifRotation, which opens the uri a second time.
     */
    suspend fun getScaledPhotoFromUri(context: Context, photoUri: Uri, targetSize: Int): Bitmap? = withContext(Dispatchers.IO) {
        var fileDescriptor: AssetFileDescriptor? = null
        return@withContext try {
            try {
                fileDescriptor = context.contentResolver.openAssetFileDescriptor(photoUri, "r")
            } catch (e: FileNotFoundException) {
                // A missing file is only logged and leaves fileDescriptor null, which the next
                // line turns into a null result.
                Logger.warn(e.message, e)
            }
            val descriptor = fileDescriptor ?: return@withContext null
            val buildOptions = BitmapFactory.Options().apply {
                inSampleSize = getBestScaleFactor(targetSize, descriptor)
            }
            return@withContext BitmapFactory.decodeFileDescriptor(
                descriptor.fileDescriptor,
                null,
                buildOptions
            )?.let { applyExifRotation(context, it, photoUri) }
        } finally {
            // The finally block closes the descriptor on every path, including the early null
            // return and a thrown decode error.
            try {
                fileDescriptor?.close()
            } catch (e: IOException) {
                Logger.error(e.message, e)
            }
        }
    }

    /**
     * Returns a power of two for inSampleSize. If either side exceeds targetSize, the exponent is
     * log2(longest side / targetSize) rounded to the nearest integer: target 500 with a 3000 px
     * side gives log2 6 ≈ 2.58, rounded to 3, factor 8; a 700 px side gives log2 1.4 ≈ 0.49,
     * rounded to 0, factor 1.
     */
    suspend fun getBestScaleFactor(targetSize: Int, fileDescriptor: AssetFileDescriptor): Int = withContext(Dispatchers.IO) {
        val bmOptions = BitmapFactory.Options().apply {
            // With inJustDecodeBounds the decode fills outWidth and outHeight without allocating
            // pixels.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFileDescriptor(fileDescriptor.fileDescriptor, null, bmOptions)
        if (bmOptions.outHeight > targetSize || bmOptions.outWidth > targetSize) {
            val scaleToFit = targetSize.toDouble() / max(bmOptions.outHeight, bmOptions.outWidth)
            // Dividing ln(scaleToFit) by ln(0.5) gives log2 of the inverse ratio; because it is
            // rounded, the decoded image may end up somewhat larger or smaller than targetSize.
            val powerOfTwoToFit = 2.0.pow(Math.round(ln(scaleToFit) / ln(0.5)).toInt()).toInt()
            return@withContext powerOfTwoToFit
        }
        1
    }
}
