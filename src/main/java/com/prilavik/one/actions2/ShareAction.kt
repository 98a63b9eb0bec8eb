/*
 * A button action with no JSON fields of its own; running it hands the context, this action, the
 * descriptor and the result to the delegate's share path.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject

/**
 * Shares the view-model value that [text] names as plain text, through the system chooser.
 */
class ShareAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeShareAction(context, this, descriptor, result)
}
