/*
 * Builds a labelled layout with a button and a hidden preview. A tap asks the container for a
 * bitmap; when one arrives it is shown in the preview and, if a Name was given, stored in the
 * registered field as Base64 JPEG text.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.ImageRequest
import com.prilavik.one.views.WebControlView
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * A picture input, read from `{Name, Text}`: a button that asks the host for a picture, which is
 * then shown and becomes the value of the input field [name] as Base64 JPEG.
 */
class PhotoSelect(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val name: String? = JsonUtils.optString(json, "Name")

    val text: String? = JsonUtils.optString(json, "Text")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, null).apply {
        // Registers the field on the view model, or on the app settings when there is none; with
        // no name the field stays null and the picture is shown but stored nowhere.
        val field = name?.let { (viewModel ?: cloudApplication.settings).registerField(it) }
        val preview = ImageView(context).apply {
            adjustViewBounds = true
            // Hidden until the first picture arrives, so an empty frame takes no space.
            visibility = View.GONE
        }
        addView(Button(context).apply {
            text = this@PhotoSelect.text
            setOnClickListener {
                container.requestBitmap(ImageRequest()) { bitmap ->
                    preview.setImageBitmap(bitmap)
                    preview.visibility = View.VISIBLE
                    // The stream is closed by use, and NO_WRAP keeps the Base64 text on one line
                    // with no line breaks.
                    field?.value = ByteArrayOutputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    }
                }
            }
        })
        addView(preview)
    }

    private companion object {
        /**
         * Quality passed to Bitmap.compress, on its 0 to 100 scale.
         */
        const val JPEG_QUALITY = 85
    }
}
