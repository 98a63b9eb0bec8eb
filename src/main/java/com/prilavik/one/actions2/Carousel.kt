/*
 * Models a carousel field whose Frames value is either an inline JSON array of frames or the name
 * of a view-model binding. Inline arrays are parsed into Frame objects at construction, while
 * framesKey exposes the binding name for the other case. Frames taken from a view model go through
 * Frame.fromViewModel instead. Both parsers map the integer FrameType onto FrameType and fall back
 * to Image for values past the end.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppCarouselField
import com.prilavik.one.views.WebControlView
import org.json.JSONArray
import org.json.JSONObject

class Carousel(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<AppCarouselField>(json, version, parent) {
	val aspectRatio = json.getDouble("AspectRatio")
	val frames = json.getString("Frames")
	/**
	 * For example, "[{...}]" yields a parsed list and framesKey() returns null, while "Photos"
	 * leaves this null and framesKey() returns "Photos".
	 */
	val frameList = frames.takeIf { it.startsWith("[") }?.let { Frame.parseFrames(frames) }

	/** The view-model binding of the frames when they are not given in [frames] itself. */
	fun framesKey(): String? = frames.takeUnless { it.startsWith("[") }

	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): AppCarouselField {
		return AppCarouselField(context, cloudApplication, this, viewModel)
	}

	data class Frame(
			private val frameType: FrameType,
			val url: String,
			private val thumbnailUrl: String?,
			val isProxied: Boolean,
			val caption: String?,
			private val videoId: String?,
			val visible: String?
	) {
		companion object {
			fun toFrames(items: List<ActionDescriptor>) = items.map { Frame.fromViewModel(it) }

			fun fromViewModel(viewModel: ActionDescriptor): Frame {
				// Each cast throws if the view model holds a different type, or null where the
				// cast is non-null.
				val type = viewModel.get("FrameType") as Int
				// Unknown frame types fall back to Image
				val frameType = if (type >= FrameType.values().size) FrameType.Image else FrameType.values()[type]

				return Frame(
						frameType,
						viewModel.get("Url") as String,
						viewModel.get("ThumbnailUrl") as String?,
						viewModel.get("IsProxied") as Boolean,
						viewModel.get("Caption") as String?,
						viewModel.get("VideoId") as String?,
						viewModel.get("Visible") as String?
				)
			}

			/**
			 * Any element that is not a JSON object makes getJSONObject throw, so one bad frame
			 * fails the whole list.
			 */
			fun parseFrames(jsonString: String): List<Frame> = JSONArray(jsonString).let { array ->
				ArrayList<Frame>(array.length()).apply {
					(0 until array.length()).forEach { i ->
						add(parseFrame(array.getJSONObject(i)))
					}
				}
			}

			fun parseFrame(json: JSONObject): Frame {
				val type = json.getInt("FrameType")
				// Unknown frame types fall back to Image
				val frameType = if (type >= FrameType.values().size) FrameType.Image else FrameType.values()[type]

				// Url is required here, and IsProxied defaults to false when absent.
				return Frame(
						frameType,
						json.getString("Url"),
						JsonUtils.optString(json, "ThumbnailUrl"),
						json.optBoolean("IsProxied"),
						JsonUtils.optString(json, "Caption"),
						JsonUtils.optString(json, "VideoId"),
						JsonUtils.optString(json, "Visible")
				)
			}
		}
	}

	/**
	 * Ordinals are the wire values: 0 is Image, 1 is Video, and 2 or more becomes Image.
	 */
	enum class FrameType {
		Image,
		Video
	}
}
