/*
 * Forwards execute to executeScannerAction, with this action as the argument the delegate
 * inspects. It keeps no state of its own beyond what ButtonAction reads from the JSON, index and
 * parent.
 */
package com.prilavik.one.data.actions

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.ButtonAction
import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject

/**
 * An action run through the delegate's scanner path.
 */
class ScannerAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeScannerAction(context, this, descriptor, result)
}
