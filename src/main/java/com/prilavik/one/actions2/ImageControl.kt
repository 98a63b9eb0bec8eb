/*
 * Describes an image item and renders it in an ImageView. Scaling, a height cap and visibility are
 * set first. Then it shows the drawable that ImageUtils finds for this control, or else loads a
 * picture from the resolved source. resolveSource serves callers that have a view model, while
 * resolveUrl serves those that have only app settings. resolveUrl treats any source containing '{'
 * as a binding and returns null for it.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.AppSettings
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * An image, read from `{Icon, Source, IsProxied, IsVisible, Height}`: a bundled icon by its
 * drawable name, or a picture loaded from its source URL (which may be a view-model binding).
 */
class ImageControl(json: JSONObject, version: Int, parent: AppField<*>?) : AppItem(json, version, parent) {

    /** The name of the bundled drawable to show, if any. */
    val iconName: String? = JsonUtils.optString(json, "Icon")

    /**
     * For example, a source without braces goes through resolveUrl like this: the settings
     * translation is used when there is one, otherwise the source itself. Language and proxying
     * are then applied, and a blank result becomes null.
     */
    private val source: String? = JsonUtils.optString(json, "Source")

    /**
     * Only resolveUrl reads isProxied; resolveSource passes a fixed false to
     * ImageUtils.resolveImageSource instead.
     */
    private val isProxied: Boolean = json.optBoolean("IsProxied")

    /** The greatest height of the image in dp; 0 for the picture's own height. */
    private val height: Int = json.optInt("Height")

    /** Whether the image is shown. */
    val isVisible: Boolean = json.optBoolean("IsVisible", true)

    /** Whether there is anything to show: a bundled icon or a source. */
    fun isReady(): Boolean = iconName != null || source != null

    /** Whether the image is a bundled icon. */
    fun hasIcon(): Boolean = iconName != null

    /** The URL of the picture for the view model [d]; null when there is none. */
    fun resolveSource(d: ActionDescriptor): String? = ImageUtils.resolveImageSource(source, d, false)

    /**
     * The URL of the picture when no view model is at hand: the source, or the text the app's
     * [settings] give for it as a text key. Null for a source that is a binding.
     */
    fun resolveUrl(settings: AppSettings): String? =
        source?.takeUnless { it.contains('{') }
            ?.let { settings.translate(it) ?: it }
            ?.let { LanguageProvider.applyLanguage(it, isProxied) }
            ?.takeIf { it.isNotBlank() }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = ImageView(context).apply {
        // FIT_CENTER scales the picture to fit inside the view and keeps its aspect ratio.
        scaleType = ImageView.ScaleType.FIT_CENTER
        // A cap only takes effect together with adjustViewBounds, which only the picture branch
        // below turns on. For example, Height 120 caps a loaded picture at dpToPx(120).
        if (this@ImageControl.height > 0) maxHeight = ImageUtils.dpToPx(this@ImageControl.height)
        // A hidden image still gets its view built and its picture requested; GONE only keeps it
        // out of the layout.
        visibility = if (isVisible) View.VISIBLE else View.GONE
        // A drawable from ImageUtils wins over the source, so the source is loaded only when no
        // drawable is found.
        val drawable = ImageUtils.getImageDrawable(this@ImageControl)
        if (drawable != null) {
            setImageDrawable(drawable)
        } else {
            // A picture fills the width at its aspect ratio; a bundled icon keeps its own size.
            adjustViewBounds = true
            // When the source resolves to null, nothing is requested and the ImageView stays
            // empty.
            resolveSource(viewModel ?: cloudApplication.settings)?.let { ImageLoader.loadImage(this, it, this) }
        }
    }
}
