package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.actions.BulkAction
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

class Message2(json: JSONObject, version: Int, parent: AppField<*>?) : Button2(json, version, parent), BulkAction {
	override val message = JsonUtils.optString(json, "Message")

	/**
	 * Overrides Button2's throwing execute and hands this action to the bulk-action path, which
	 * shows the message, returning its result.
	 */
	override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ActionDescriptor, containingView: ActionsDelegate.ActionResult) = actionsDelegate.executeBulkAction(context, this, viewModel, containingView)

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false
		// super.equals covers inherited state; only message is compared here.
		if (!super.equals(other)) return false

		val message2 = other as Message2?

		return if (message != null) message == message2!!.message else message2!!.message == null
	}

	override fun hashCode(): Int {
		var result = super.hashCode()
		result = 31 * result + (message?.hashCode() ?: 0)
		return result
	}
}
