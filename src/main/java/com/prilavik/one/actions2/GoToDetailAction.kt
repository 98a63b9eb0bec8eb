/*
 * Runs a go-to-detail button: execute passes only the result to
 * ActionsDelegate.executeGoToDetailAction and returns its answer. The context and descriptor are
 * not used, and the look comes from ButtonAction.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject

/**
 * Opens the detail screen of the card (result code 750).
 */
class GoToDetailAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeGoToDetailAction(result)
}
