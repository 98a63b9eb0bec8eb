/*
 * Reads an e-mail action's texts and button styling from JSON. It supplies them to AppEmailField,
 * which builds the view, and to ActionsDelegate.executeEmailAction, which runs the action. to,
 * subject and body are public, while title and subText are private and read through accessor
 * functions. emailAddress returns the same value as to.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.AppEmailField
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * An e-mail button: it shows an address and, when tapped, opens a new mail to it. Each text may
 * be a view-model binding.
 */
class EmailControl(json: JSONObject, version: Int, parent: AppField<*>?) : Action<AppEmailField>(json, version, parent) {

    /** The recipient, also shown as the address. */
    val to: String? = JsonUtils.optString(json, "To")

    val subject: String? = JsonUtils.optString(json, "Subject")

    val body: String? = JsonUtils.optString(json, "Body")

    private val title: String? = JsonUtils.optString(json, "Title")

    private val subText: String? = JsonUtils.optString(json, "SubText")

    override val tag: String? = JsonUtils.optString(json, "Tag")

    override val icon: ImageControl? = json.optJSONObject("Icon")?.let { ImageControl(it, version, this) }

    /**
     * As in ButtonAction, a missing PresetStyle reaches fromIndex as 0.
     */
    override val presetStyle: PresetStyle = PresetStyle.fromIndex(json.optInt("PresetStyle"))

    /**
     * ButtonAction turns a missing Alignment into 1, but here it becomes 0, so the same JSON can
     * align differently in the two classes.
     */
    override val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment"))

    /** The label above the address, shown by apps of format version below 4. */
    fun title(): String? = title

    /** The address shown. */
    fun emailAddress(): String? = to

    /** The line below the address. */
    fun subText(): String? = subText

    /**
     * execute adds no logic of its own: the executor receives this control with the descriptor and
     * result, and its Boolean is returned.
     */
    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeEmailAction(context, this, descriptor, result)

    /**
     * Unlike ButtonView, AppEmailField receives neither the container nor a fallback to the app
     * settings when viewModel is null.
     */
    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): AppEmailField = AppEmailField(context, cloudApplication, this, viewModel, actionsContext)
}
