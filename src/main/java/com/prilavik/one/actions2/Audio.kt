/*
 * Models an audio field read from JSON, holding its Url and AudioId, and turns it into an
 * AudioView bound to this field and an optional view model.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.audio.ui.views.AudioView
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

class Audio(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<AudioView>(json, version, parent) {
	val url = JsonUtils.getString(json, "Url")

	private val audioId = JsonUtils.optString(json, "AudioId")


	/**
	 * Only the context, application, this field and view model reach the view; the container and
	 * actions context are not passed on.
	 */
	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): AudioView {
		return AudioView(context, cloudApplication, this, viewModel)
	}
}
