/*
 * Wraps a parsed definition with its cache key. It is built only through parse, which turns bad
 * input into null instead of an exception.
 */
package com.prilavik.one.data

import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * A card definition as the server sends it from `cards/definition/{id}`, known by its key.
 *
 * @property key the definition's key, by which it is cached
 * @property definition the card app the definition describes
 */
class CardData private constructor(val key: String, val definition: CardDefinition) {

    companion object {
        /**
         * Reads a definition; its key is the JSON's `Key`, else [id]. Null when it has neither or
         * cannot be read.
         */
        fun parse(json: JSONObject, id: String? = null): CardData? {
            // Key in the JSON wins over id; with neither, parse returns null without reading the
            // rest.
            val key = json.optStringOrNull("Key") ?: id ?: return null
            return try {
                CardData(key, CardDefinition(json))
            } catch (e: JSONException) {
                Logger.d("Could not parse card definition $key", e)
                null
            }
        }
    }
}
