package com.prilavik.one.utils

import android.graphics.Typeface
import com.prilavik.one.PrilavikOne
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's fonts: asset paths for [StyleUtils.applyTextAppearance], loaded once each.
 * (Not android.text.TextUtils.)
 */
object TextUtils {

    /** Open Sans Regular, the body text font. */
    const val OPEN_SANS_REGULAR = "fonts/OpenSans-Regular.ttf"

    /** Open Sans SemiBold, for bold body text. */
    const val OPEN_SANS_SEMIBOLD = "fonts/OpenSans-SemiBold.ttf"

    /** Source Sans Pro Regular, the headline font. */
    const val SOURCE_SANS_PRO_REGULAR = "fonts/SourceSansPro-Regular.ttf"

    private val typefaces = ConcurrentHashMap<String, Typeface>()

    /** The typeface of the font asset [font], loaded on first use. */
    fun typeface(font: String): Typeface =
        typefaces.getOrPut(font) { Typeface.createFromAsset(PrilavikOne.instance.assets, font) }
}
