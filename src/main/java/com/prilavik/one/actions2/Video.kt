/*
 * Models a video field read from JSON, with optional thumbnail, Url and VideoId, and creates a
 * VideoView for it.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.VideoView
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

class Video(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<VideoView>(json, version, parent) {
	val thumbnailUrl = JsonUtils.optString(json, "ThumbnailUrl")
	val url = JsonUtils.optString(json, "Url")
	val videoId = JsonUtils.optString(json, "VideoId")


	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): VideoView {
		// VideoView takes this field before the application, an argument order unlike the other
		// field views here.
		return VideoView(context, this, cloudApplication, viewModel)
	}
}
