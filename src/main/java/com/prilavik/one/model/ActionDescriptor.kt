/*
 * Holds an app's view-model values as a tree. Nested JSON objects become child descriptors whose
 * parent is this one, and arrays become lists, so a name missing in a child is looked up up the
 * chain. Views register input fields that hold edited values apart from the stored ones; toJson
 * merges them back for the server. Binding text in braces is resolved through get, either to a raw
 * value for a single binding or to text with each binding replaced.
 */
package com.prilavik.one.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A view model of an app: named values (nested objects become child descriptors, arrays become
 * lists), the server methods the app offers, and the input fields that views register. Bindings
 * are written in braces, such as "{Order.Customer}" or "Total: {Amount} EUR"; a dotted name walks
 * into child descriptors, and a name not found here is looked up in the parent.
 */
class ActionDescriptor(
    json: JSONObject?,
    /** The id of the app the view model belongs to. */
    val appId: String,
    /** The version of the server that serves the app. */
    val serverVersion: Int,
    private val parent: ActionDescriptor? = null,
    methods: Collection<String> = emptyList()
) {

    /** The live value of an input field, registered by the view that edits it. */
    class Field(val name: String, var value: Any?)

    /**
     * Insertion order follows the JSON keys, so toJson writes them back in the same order. Stored
     * nulls are kept as entries.
     */
    private val values = LinkedHashMap<String, Any?>()

    private val methods = methods.toSet()

    private val fields = HashMap<String, Field>()

    init {
        /**
         * Each value goes through wrap, so nested objects become children with this descriptor as
         * their parent.
         */
        json?.keys()?.forEach { key -> values[key] = wrap(json.opt(key)) }
    }

    /** The id of the card definition that this descriptor describes, when it describes a card. */
    val cardDefinitionId: String?
        get() = get("CardDefinitionId")?.toString()

    /** The value at [key], a name or dotted path; null when there is none. */
    fun get(key: String): Any? {
        // For a dotted path the head is looked up first, possibly in a parent, and the rest in
        // that child. For example, "Order.Customer" gets Order, then Customer from it; if the
        // child lacks Customer, it asks its own parent.
        val dot = key.indexOf('.')
        if (dot < 0) {
            // containsKey separates a stored null from a missing name, so a stored null hides the
            // parent's value.
            return if (values.containsKey(key)) values[key] else parent?.get(key)
        }
        val head = get(key.substring(0, dot))
        // A head that is missing or is not a descriptor gives null.
        return (head as? ActionDescriptor)?.get(key.substring(dot + 1))
    }

    /** The value named [name], or null for a null name. */
    fun getValue(name: String?): Any? = name?.let { get(it) }

    /** Sets the value [name]; JSON objects and arrays are stored as descriptors and lists. */
    fun setValue(name: String, value: Any?) {
        values[name] = wrap(value)
    }

    /**
     * The entry that holds the value [name], searched in the parents too when [inherited]; null
     * when no such value exists, so a value that exists but is null is still found.
     */
    fun findValue(name: String, inherited: Boolean): Map.Entry<String, Any?>? =
        values.entries.firstOrNull { it.key == name } ?: if (inherited) parent?.findValue(name, true) else null

    /** The input field [name] that a view registered, here or in a parent. */
    fun findField(name: String?): Field? =
        name?.let { fields[it] ?: parent?.findField(it) }

    /** Registers the input field [name], starting from its current value; returns the field. */
    fun registerField(name: String): Field =
        fields.getOrPut(name) { Field(name, get(name)) }

    /** The server method [name] of the app, or null when the app has none of that name. */
    fun findAction(name: String?): Any? =
        name?.let { if (it in methods) it else parent?.findAction(it) }

    /**
     * The raw value of [key]: a single binding "{Name}", or a bare name, gives the value itself;
     * text that mixes bindings gives the resolved text.
     */
    fun resolveValue(key: String?): Any? {
        key ?: return null
        val trimmed = key.trim()
        // With Amount set to 12, "{Amount}" and "Amount" both give 12 as a number, while "Total:
        // {Amount} EUR" gives "Total: 12 EUR".
        singleBinding(trimmed)?.let { return get(it) }
        return if (trimmed.contains('{')) resolve(trimmed) else get(trimmed)
    }

    /**
     * [key] with each binding replaced by its value as text; plain text stays as it is. A key
     * that is one binding to a missing value gives null.
     */
    fun resolve(key: String?): String? {
        key ?: return null
        singleBinding(key.trim())?.let { return get(it)?.let(::asText) }
        // Missing values become empty text inside mixed text. For example, "Hi {Name}!" with no
        // Name gives "Hi !".
        return BINDING.replace(key) { match -> get(match.groupValues[1].trim())?.let(::asText) ?: "" }
    }

    /** The values as JSON, with the input fields' current values, for the server. */
    fun toJson(): JSONObject = JSONObject().apply {
        // Fields are written after the values, so a field's current value overrides a stored value
        // of the same name.
        values.forEach { (key, value) -> put(key, unwrap(value)) }
        fields.values.forEach { put(it.name, unwrap(it.value)) }
    }

    private fun singleBinding(text: String): String? =
        BINDING.matchEntire(text)?.groupValues?.get(1)?.trim()

    /**
     * JSONObject.NULL prints as empty text, not as the word null.
     */
    private fun asText(value: Any): String = if (value == JSONObject.NULL) "" else value.toString()

    private fun wrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> ActionDescriptor(value, appId, serverVersion, this)
        is JSONArray -> (0 until value.length()).map { wrap(value.opt(it)) }
        else -> value
    }

    /**
     * Nulls become JSONObject.NULL so the key is still written. Values that JSONObject.wrap
     * rejects fall back to their text.
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is ActionDescriptor -> value.toJson()
        is List<*> -> JSONArray(value.map { unwrap(it) })
        else -> JSONObject.wrap(value) ?: value.toString()
    }

    private companion object {
        /**
         * The pattern matches braces with no brace inside them. In "{a{b}}" only "{b}" matches,
         * capturing "b".
         */
        val BINDING = Regex("\\{([^{}]+)\\}")
    }
}
