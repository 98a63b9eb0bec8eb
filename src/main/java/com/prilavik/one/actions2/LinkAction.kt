/*
 * Reads a link action's tag, icon, preset style, alignment, proxied flag and URL from JSON while
 * it is constructed, then serves two paths: createView wraps it in a LinkActionView, and execute
 * hands it to the delegate's executeLinkAction. The proxied flag and URL have private setters, so
 * only the init block writes them. Equality and hashing extend the superclass's with those two
 * values.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.LinkActionView
import com.prilavik.one.views.WebControlView
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Used to load a new page.
 */
open class LinkAction(
    json: JSONObject,
    dataVersion: Int,
    parent: AppField<*>?
): Action<LinkActionView>(json, dataVersion, parent) {

    override val tag: String? = JsonUtils.optString(json, "Tag")

    /**
     * Built with this action as its parent; stays null when "Icon" is missing or not an object.
     */
    override val icon: ImageControl? = json.optJSONObject("Icon")?.let { ImageControl(it, dataVersion, this) }

    /**
     * optInt gives 0 for a missing key, so an absent PresetStyle resolves through fromIndex(0);
     * Alignment below works the same way.
     */
    override val presetStyle: PresetStyle = PresetStyle.fromIndex(json.optInt("PresetStyle"))

    override val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment"))

    /**
     * If the URL should be proxied.
     */
    var proxied: Boolean = false
        private set

    /**
     * The string URL of the location of which we want to navigate to.
     */
    var url: String? = null
        private set

    init {
        // Data below version 4 names the flag "Proxied", later data "IsProxied".
        val proxiedKey = if (dataVersion < 4) "Proxied" else "IsProxied"
        try {
            // Both reads share one try, so if the flag is missing the URL is never read and both
            // keep their defaults, false and null.
            proxied = json.getBoolean(proxiedKey)
            url = JsonUtils.getString(json, "Url")
        } catch (e: JSONException) {
            Logger.error("There was an error parsing LinkAction data. JSON: ${json.toString()}", e)
        }
    }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        descriptor: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): LinkActionView = LinkActionView(
        context,
        cloudApplication,
        this,
        descriptor,
        actionsContext
    )

    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = delegate.executeLinkAction(
        context,
        this,
        descriptor,
        result
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LinkAction

        if (proxied != other.proxied) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (if (proxied) 1 else 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }
}
