/*
 * Reads an item's remove and select actions from JSON, each built by ActionFactory with this
 * object as parent, and adds both to CellItem's equality and hashing.
 */
package com.prilavik.one.actions2

import org.json.JSONObject

/**
 * Describes the remove and select actions of an item.
 */
class ItemActions(
    json: JSONObject,
    dataVersion: Int,
    parent: AppField<*>?
): CellItem(json, dataVersion, parent) {
    
    val removeAction: Action<*>?

    val selectAction: Action<*>?
    
    init {
        // Stays null when "RemoveAction" is absent or not an object, or when the factory result is
        // not an Action.
        removeAction = json.optJSONObject("RemoveAction")?.let {
            ActionFactory.create(
                it,
                dataVersion,
                this
            ) as? Action<*>
        }

        // Data below version 4 uses the key "SelectActionField", later data "SelectAction"; for
        // example, dataVersion 3 reads the former.
        selectAction = json.optJSONObject(
            if (dataVersion < 4) "SelectActionField" else "SelectAction"
        )?.let {
            // Anything that is not an Action, or an unknown type, leaves the action null.
            ActionFactory.create(
                it,
                dataVersion,
                this
            ) as? Action<*>
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as ItemActions

        if (removeAction != other.removeAction) return false
        if (selectAction != other.selectAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null action adds 0 to the hash.
        result = 31 * result + (removeAction?.hashCode() ?: 0)
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        return result
    }

}
