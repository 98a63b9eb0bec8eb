/*
 * Base for controls parsed from JSON. It stores the id, visibility binding and parent, and each
 * subclass builds its Android view through createView. Equality is by value: two fields are equal
 * only when they share the same runtime class, id and visibleBinding. Subclasses extend this by
 * calling super.equals and then comparing their own fields. The nested enums turn JSON names and
 * indexes into text appearances and gravity, and they log and fall back to a default instead of
 * throwing.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.StyleUtils
import com.prilavik.one.utils.TextUtils
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

abstract class AppField<out T : View> {

    open val id: String?

    open val visibleBinding: String?

    val parent: AppField<*>?

    constructor(json: JSONObject, index: Int, parent: AppField<*>?) {
        // Null when the JSON has no "Id", so several fields can share a null id.
        id = json.optStringOrNull("Id")
        // Example: at index 2 the binding comes from "VisibleBinding", and at index 5 it comes
        // from "Visible".
        visibleBinding = json.optStringOrNull(if (index < 4) "VisibleBinding" else "Visible")
        this.parent = parent
    }

    /**
     * Used by subclasses that are not built from JSON. id and visibleBinding are null, so two such
     * instances of one class compare equal here unless the subclass compares more fields.
     */
    protected constructor(parent: AppField<*>?) {
        id = null
        visibleBinding = null
        this.parent = parent
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Uses a javaClass check rather than "is". A subclass instance is therefore never equal to
        // its parent type or a sibling, even when their ids match.
        if (javaClass != other?.javaClass) return false

        other as AppField<*>

        return id == other.id &&
                visibleBinding == other.visibleBinding
    }

    /**
     * Mixes exactly the fields that equals compares, so equal objects get equal hashes. A null
     * field adds 0, and each step multiplies the running result by 31.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (visibleBinding?.hashCode() ?: 0)
        return result
    }

    /**
     * Called with the owning WebControlView and executor. The result type is the view type T that
     * the subclass declares.
     */
    abstract fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): @UnsafeVariance T

    enum class TextStyle {
        Text,
        FadedText,
        HighlightedText,
        Headline1,
        Headline2,
        SubTitle,
        Title,
        SubHeadline,
        TextBold,
        SmallPrinted,
        PrimaryHeadline,
        ActionableText,
        BBCode;

        companion object {
            /**
             * A null name gives Text silently. valueOf needs the exact constant name, so "text" or
             * "Bold" logs a warning and also gives Text.
             */
            fun fromName(name: String?): TextStyle {
                return if (name == null) {
                    Text
                } else {
                    try {
                        valueOf(name)
                    } catch (e: IllegalArgumentException) {
                        Logger.warn("Unrecognized value for Style: $name")
                        Text
                    }
                }
            }
        }

        fun applyStyle(textView: TextView) {

            // Only six styles have their own appearance. FadedText, HighlightedText, Headline1,
            // Headline2, SubTitle, Title and BBCode reach else and look the same as Text.
            when (this) {
                Text -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_Text,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_REGULAR)
                TextBold -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_Bold,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_SEMIBOLD)
                SmallPrinted -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_SmallPrinted,
                    R.dimen.style_small_printed_line_multiplier,
                    TextUtils.OPEN_SANS_REGULAR)
                ActionableText -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_ActionableText,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_REGULAR)
                PrimaryHeadline -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_PrimaryHeadline,
                    R.dimen.style_headline_line_multiplier,
                    TextUtils.SOURCE_SANS_PRO_REGULAR)
                SubHeadline -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_SubHeadline,
                    R.dimen.style_headline_line_multiplier,
                    TextUtils.SOURCE_SANS_PRO_REGULAR)
                else -> StyleUtils.applyTextAppearance(
                    textView,
                    R.style.TextAppearance_Prilavik_Text,
                    R.dimen.style_text_line_multiplier,
                    TextUtils.OPEN_SANS_REGULAR)
            }

        }
    }

    enum class Alignment {

        Left,
        Center,
        Right;

        val gravity: Int
            get() =
                when (this) {
                    // START and END follow the layout direction, so in a right-to-left layout Left
                    // aligns to the right edge.
                    Left -> Gravity.START
                    Center -> Gravity.CENTER_HORIZONTAL
                    Right -> Gravity.END
                }

        companion object {

            /**
             * Expects the index of the alignment, falls back to Left for unknown values
             */
            fun fromIndex(index: Int): Alignment =
                    if (index < values().size) {
                        // Indexes follow declaration order: 0 is Left, 1 is Center, 2 is Right.
                        values()[index]
                    } else {
                        // Reached for any index of 3 or more, for example 5, which logs and
                        // returns Left.
                        Logger.warn(
                            "Unrecognized value for Alignment. Needs to be smaller than ${values().size}. Actual value was: $index")
                        Left
                    }
        }
    }
}
