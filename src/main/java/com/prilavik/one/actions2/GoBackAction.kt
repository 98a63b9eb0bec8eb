/*
 * Runs a go-back button: execute passes only the result to ActionsDelegate.executeGoBackAction and
 * returns its answer. The context and descriptor are not used, and the look comes from
 * ButtonAction.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject

/**
 * Goes back to the previous screen (result code 658).
 */
class GoBackAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeGoBackAction(result)
}
