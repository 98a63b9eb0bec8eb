/*
 * Has no constructor arguments: the caller sets the fields it needs and then calls toJson, which
 * copies each under a capitalized key. Each new instance gets its own random requestId.
 */
package com.prilavik.one.data

import com.prilavik.one.model.ActionDescriptor
import org.json.JSONObject
import java.util.UUID

/**
 * One call of a server method of an app (POST `execute/method`): which app, card and method it
 * concerns, and how it is to run. [toJson] builds the request body.
 */
class ViewModel {
    var appId: String? = null
    var cardId: String? = null
    var cardIndex: Int = 0
    var cloudApplicationId: String? = null
    /**
     * Also returned by id, as a boxed Int.
     */
    var cardIdFromCard: Int = 0
    var cardTypeFromCard: Any? = null

    /** The arguments of the method, by name. */
    var arguments: Any? = null

    /** The name of the method. */
    var name: String? = null

    /** The view model the method runs on. */
    var descriptor: ActionDescriptor? = null

    /** True when the call completes a task card. */
    var isTask: Boolean = false
    var baseUrl: String? = null
    var serverHost: String? = null

    /** True once the server reported the call completed. */
    var completed: Boolean = false
    var requestId: UUID = UUID.randomUUID()
    var language: String = ""

    /** The time the server may take, in seconds; 0 for its default. */
    var timeout: Int = 0

    /** Whether the task this call belongs to is already done: the server completed the call. */
    val isTaskDone: Boolean
        get() = completed

    /** The id of the task a stored call belongs to: the card's id. */
    val id: Any
        get() = cardIdFromCard

    /** The request body: the call's data with the view model [descriptor] as `ViewModel`. */
    fun toJson(descriptor: ActionDescriptor): JSONObject = JSONObject().apply {
        // JSONObject.put with a null value removes the key, so a null appId, cardId,
        // cloudApplicationId, name, baseUrl or serverHost is left out of the body.
        put("AppId", appId)
        put("CardId", cardId)
        put("CardIndex", cardIndex)
        put("CloudApplicationId", cloudApplicationId)
        put("CardIdFromCard", cardIdFromCard)
        // wrap turns null into JSONObject.NULL and turns collections, maps and arrays into JSON,
        // so an unset card type or argument set is sent as JSON null.
        put("CardType", JSONObject.wrap(cardTypeFromCard))
        put("Arguments", JSONObject.wrap(arguments))
        put("Name", name)
        put("BaseUrl", baseUrl)
        put("ServerHost", serverHost)
        put("Completed", completed)
        put("RequestId", requestId.toString())
        put("Language", language)
        put("Timeout", timeout)
        // Takes the parameter, not the descriptor property, which this method never reads.
        put("ViewModel", descriptor.toJson())
    }
}
