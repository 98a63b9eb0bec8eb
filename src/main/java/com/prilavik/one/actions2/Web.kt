/*
 * Models a web field that shows either inline HTML or a URL. The constructor reads Height for
 * every version and, from version 4 on, the full-screen, base-server, page-index and proxy
 * settings. Parse errors are logged rather than thrown, so a malformed entry still yields an
 * object. equals and hashCode compare the same set of parsed fields on top of the base class.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.Logger
import com.prilavik.one.views.WebControlView
import com.prilavik.one.views.WebView
import org.json.JSONException
import org.json.JSONObject

class Web(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<WebView>(json, version, parent) {
	val htmlContent = JsonUtils.optString(json, "HtmlContent")
	val url = JsonUtils.optString(json, "Url")
	var height = 0
		private set
	private var fullScreen = false
	val isFullScreen: Boolean
		get() = fullScreen

	private var baseServer: String? = null
	private var cardPageIndex = 0
	private var scale = 0.0

	private var proxied = false
	val isProxied: Boolean
		get() = proxied

	/**
	 * Fields are read in order inside one try, so a failure keeps whatever was read before it: if
	 * IsFullScreen is missing at version 4, height is set but baseServer, cardPageIndex and
	 * proxied keep their defaults.
	 */
	init {
		try {
			height = json.getInt("Height")
			if (version >= 4) {
				fullScreen = json.getBoolean("IsFullScreen")
				baseServer = JsonUtils.optString(json, "BaseServer")
				cardPageIndex = json.optInt("CardPageIndex")
				proxied = json.optBoolean("IsProxied")
			}
		} catch (e: JSONException) {
			Logger.error(String.format("There was an error parsing Web data. JSON: %s", json.toString()), e)
		}
	}

	fun hasHtmlContent(): Boolean {
		// Null and empty HTML both count as having no content.
		return htmlContent != null && !htmlContent.isEmpty()
	}

	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): WebView {
		return WebView(context, cloudApplication, this, viewModel, container)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false
		if (!super.equals(other)) return false

		val web = other as Web

		return (cardPageIndex == web.cardPageIndex
				&& height == web.height
				&& fullScreen == web.fullScreen
				&& proxied == web.proxied
				&& hasHtmlContent() == web.hasHtmlContent()
				&& scale.compareTo(web.scale) == 0
				&& baseServer == web.baseServer
				&& htmlContent == web.htmlContent
				&& url == web.url)
	}

	override fun hashCode(): Int {
		var result = super.hashCode()
		result = 31 * result + (baseServer?.hashCode() ?: 0)
		result = 31 * result + cardPageIndex
		result = 31 * result + height
		result = 31 * result + (htmlContent?.hashCode() ?: 0)
		result = 31 * result + if (fullScreen) 1 else 0
		result = 31 * result + if (proxied) 1 else 0
		val temp = java.lang.Double.doubleToLongBits(scale)
		// Folds the 64-bit pattern into an Int by xoring its upper half into the lower half.
		result = 31 * result + (temp xor temp.ushr(32)).toInt()
		result = 31 * result + (url?.hashCode() ?: 0)
		result = 31 * result + if (hasHtmlContent()) 1 else 0
		return result
	}
}
