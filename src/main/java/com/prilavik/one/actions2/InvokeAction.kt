/*
 * Holds the method name and named arguments of an invoke button, read once from JSON, for
 * ActionsDelegate.executeInvokeAction to send. execute passes this action with the context,
 * descriptor and result, and returns the executor's answer. Because the class is open,
 * ConfirmInvokeAction can wrap this same execute behind a confirmation.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * Invokes a method of the app on the server (POST execute/method); the server answers with the
 * new screen, an error or a card state.
 */
open class InvokeAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    /**
     * The arguments passed to the method, by name.
     */
    val arguments: JSONObject? = json.optJSONObject("Arguments")

    /**
     * The name of the method, an action of the app's view model.
     */
    val actionName: String? = json.optStringOrNull("ActionName")

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeInvokeAction(context, this, descriptor, result)
}
