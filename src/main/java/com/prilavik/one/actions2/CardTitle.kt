/*
 * Defines a card title field whose text is a fixed title binding, plus a shared default instance
 * built without incoming JSON.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.CardTitleView
import com.prilavik.one.views.WebControlView
import org.json.JSONObject
import java.util.Random

class CardTitle(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<CardTitleView>(json, version, parent) {
	/**
	 * The backslash stops Kotlin string interpolation, so every instance holds the literal
	 * {$meta.title}.
	 */
	val text = "{\$meta.title}"

	override fun createView(context: Context, cloudApplication: CloudApplication, viewModel: ActionDescriptor?, container: WebControlView, actionsContext: ActionExecutor): CardTitleView {
		return CardTitleView(context, cloudApplication, this, viewModel)
	}

	companion object {
		@JvmStatic
		@get:JvmName("default")
		val default = CardTitle(JSONObject(mapOf("Type" to "CardTitle", "Visible" to null, "Id" to Random().nextInt().toString())), 7, null)
	}
}
