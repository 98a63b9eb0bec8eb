package com.prilavik.one.utils

import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

/**
 * Text styling of the app's fields.
 */
object StyleUtils {

    /**
     * Applies the text appearance [style] to [view], the float dimen [lineMultiplier] as its line
     * spacing multiplier, and the font asset [font] (one of the [TextUtils] constants).
     */
    fun applyTextAppearance(view: TextView, @StyleRes style: Int, @DimenRes lineMultiplier: Int, font: String) {
        TextViewCompat.setTextAppearance(view, style)
        view.setLineSpacing(0f, ResourcesCompat.getFloat(view.resources, lineMultiplier))
        view.typeface = TextUtils.typeface(font)
    }
}
