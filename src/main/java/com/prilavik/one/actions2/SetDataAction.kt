/*
 * Reads the target name, a source name and a kind of value from the JSON. Running it hands the
 * context, this action, the descriptor and the result to the delegate's set-data path.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * Sets a value of the view model, to a fixed kind of value or to the value of another field.
 */
class SetDataAction(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent) {

    /**
     * The name of the value to set.
     */
    val name: String? = json.optStringOrNull("Name")

    /**
     * The field or value the Custom kind copies from.
     */
    val sourceName: String? = json.optStringOrNull("SourceName")

    /**
     * What to set; null when the JSON names a kind this app does not know.
     */
    val valueKind: ValueKind? = json.optStringOrNull("ValueKind").let { kind ->
        ValueKind.values().firstOrNull { it.name == kind }
    }

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = executor.executeSetDataAction(context, this, descriptor, result)

    /**
     * The constant names are matched exactly and case-sensitively against the JSON string:
     * "IntMax" gives IntMax, while "intmax" or a missing key gives null, so renaming a constant
     * changes which JSON it accepts.
     */
    enum class ValueKind {
        True,
        False,
        IntMax,
        IntMin,
        IntZero,
        DateTimeMax,
        DateTimeMin,
        DateTimeNow,
        EmptyString,
        EmptyGuid,
        Custom
    }
}
