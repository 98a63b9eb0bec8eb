package com.prilavik.one.utils

import org.json.JSONObject

/**
 * Null-safe readers of JSON values.
 */
object JsonUtils {

    /**
     * The value under [key] as text, numbers and booleans included; null when the key is missing
     * or JSON null.
     */
    fun getString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.get(key).toString()

    /** The value under [key] as text; null when the key is missing, JSON null or empty. */
    fun optString(json: JSONObject, key: String): String? =
        getString(json, key)?.takeIf { it.isNotEmpty() }
}

/** The value under [name] as text, or null when it is missing or JSON null. */
fun JSONObject.optStringOrNull(name: String): String? = JsonUtils.getString(this, name)

/** The value under [name] as text, or [fallback] when it is missing or JSON null. */
fun JSONObject.getString(name: String, fallback: String): String = JsonUtils.getString(this, name) ?: fallback
