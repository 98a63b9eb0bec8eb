/*
 * Works out whether a nested item's JSON names its own type, then leaves the building to
 * ActionFactory.
 */
package com.prilavik.one.actions2

import org.json.JSONObject

/**
 * Builds the items that fields hold under a key, such as the "Image" of a button.
 */
object ItemFactory {

    /**
     * Builds the item [json] of [parent]. Its type is the one the JSON declares, else the one
     * named by [key]; null when neither is a known type.
     */
    fun createItem(json: JSONObject, version: Int, parent: AppField<*>, key: String): AppField<*>? {
        // Apps of format version below 4 declare the type under TypeInfo and later ones under
        // Type. For example, a version-4 object that has only TypeInfo counts as undeclared and is
        // built as the type named by the key.
        val declared = json.has(if (version < 4) "TypeInfo" else "Type")
        return ActionFactory.create(json, version, parent, if (declared) null else key)
    }
}
