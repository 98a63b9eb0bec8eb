/*
 * Adds only the dispatch. execute hands the delegate this action with the same context, descriptor
 * and result, and returns the delegate's Boolean unchanged, so all close behaviour lives in
 * executeCloseAction.
 */
package com.prilavik.one.data.actions

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.ButtonAction
import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject

/**
 * Closes the action's screen. The delegate reports it with result code 0, as it does a refresh.
 */
class CloseAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeCloseAction(context, this, descriptor, result)
}
