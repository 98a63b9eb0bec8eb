/*
 * A button action that dials: the button label falls back to the number, the number is the
 * action's target, and running it hands the descriptor and this action to the delegate's phone
 * path.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.actions.PhoneAction
import com.prilavik.one.utils.JsonUtils
import org.json.JSONObject

/**
 * A phone number, read from `{Number, Text}`: a button showing the text, or the number, that
 * opens the dialer with the number.
 */
class PhoneField(json: JSONObject, version: Int, parent: AppField<*>?) : ButtonAction(json, version, parent), PhoneAction {

    /** The number, or the binding that resolves to it. */
    val number: String? = JsonUtils.optString(json, "Number")

    /**
     * Text wins when set; with no Text and a Number of "555", the button reads 555.
     */
    override val text: String?
        get() = super.text ?: number

    override fun target(): String? = number

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executePhoneAction(descriptor, this, context)
}
