/*
 * Reads a message from the action JSON and, when run, passes this action to the delegate's
 * bulk-action path together with the descriptor and result. Equality and hashing extend the
 * inherited ones with the message, so two instances are equal only when the superclass agrees and
 * their messages match, nulls included.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.actions.BulkAction
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

class MessageAction(json: JSONObject, version: Int, parent: AppField<*>?) : ButtonAction(json, version, parent), BulkAction {
	override val message = JsonUtils.optString(json, "Message")

	/**
	 * Overrides ButtonAction's throwing execute and hands this action to the bulk-action path, which
	 * shows the message, returning its result.
	 */
	override suspend fun execute(context: Context, actionsDelegate: ActionsDelegate, viewModel: ActionDescriptor, result: ActionsDelegate.ActionResult) = actionsDelegate.executeBulkAction(context, this, viewModel, result)

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Comparing exact classes keeps a subclass instance from equalling a MessageAction, which
		// keeps equals symmetric.
		if (other == null || javaClass != other.javaClass) return false
		// super.equals covers inherited state; only message is compared here.
		if (!super.equals(other)) return false

		val messageAction = other as MessageAction

		// A null-safe comparison of the messages: two null messages count as equal.
		return if (message != null) message == messageAction.message else messageAction.message == null
	}

	override fun hashCode(): Int {
		var result = super.hashCode()
		result = 31 * result + (message?.hashCode() ?: 0)
		return result
	}
}
