/*
 * Reads a button's display properties once, in the JSON constructor: text, tag, an icon, an
 * optional nested image item, a preset style and an alignment. createView turns them into a
 * ButtonView. The protected constructor leaves every property null for subclasses that build a
 * button without JSON. execute is not meant to run on this base class, and the action subclasses
 * override it to hand the work to ActionsDelegate.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.actions.TextAction
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.ButtonView
import com.prilavik.one.views.ControlView
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * Base for V4 button actions. It only describes how the button looks, and createView builds its
 * ButtonView.
 */
open class ButtonAction : Action<ControlView<*>>, TextAction {
	/**
	 * image goes through ItemFactory with the key "Image", so a nested object that declares no
	 * type is built as the Image type.
	 */
	val image: AppItem?
	override val text: String?
	override val tag: String?
	override val icon: ImageControl?
	override val presetStyle: Action.PresetStyle?
	override val alignment: AppField.Alignment?

	protected constructor(parent: AppField<*>?) : super(parent) {
		// Every display property stays null here; only subclasses can build a button this way.
		image = null
		text = null
		tag = null
		icon = null
		presetStyle = null
		alignment = null
	}

	/**
	 * image is built first and receives this button as its parent while text, tag and the other
	 * properties are still unset.
	 */
	constructor(json: JSONObject, version: Int, parent: AppField<*>?) : super(json, version, parent) {
		// The "Image" object must produce an AppItem; any other item type fails the cast.
		image = json.optJSONObject("Image")?.let { ItemFactory.createItem(it, version, this, "Image") as AppItem }
		text = JsonUtils.optString(json, "Text")
		tag = JsonUtils.optString(json, "Tag")
		// Unlike image, the icon is always built as an ImageControl, whatever type its JSON
		// declares.
		icon = json.optJSONObject("Icon")?.let { ImageControl(it, version, this) }
		// optInt yields 0 when "PresetStyle" is missing, so fromIndex receives 0.
		presetStyle = Action.PresetStyle.fromIndex(json.optInt("PresetStyle"))
		// A missing "Alignment" becomes 1, not 0.
		alignment = AppField.Alignment.fromIndex(json.optInt("Alignment", 1))
	}

	/**
	 * This always throws; subclasses that perform work override it, as MessageAction does.
	 */
	override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ActionDescriptor, result: ActionsDelegate.ActionResult): Boolean = throw UnsupportedOperationException("V4Action classes are not supposed to be executed.")

	/**
	 * Every call builds a new ButtonView on this same description. viewModel may be null and is
	 * passed on as it is.
	 */
	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): ControlView<*> {
		return ButtonView(context, cloudApplication, this, viewModel, container, actionsContext)
	}
}
