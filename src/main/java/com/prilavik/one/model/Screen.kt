/*
 * Builds one screen from its JSON: name, open action, footer and the content's fields and actions.
 * All controls come from ActionFactory with the app's data version. Entries it cannot build, or
 * that are not the expected kind, are dropped rather than failing the screen.
 */
package com.prilavik.one.model

import com.prilavik.one.actions2.Action
import com.prilavik.one.actions2.ActionFactory
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.LayoutContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * One screen of an app or card, such as "SummaryScreen" or "DetailScreen", read from
 * `{Name, Content: {Fields: [...], Actions: [...]}, ExecuteActionOnOpen, OpenAction, Footer}`.
 * Controls of unknown types are left out.
 *
 * @param dataVersion the app's data version, which decides the JSON keys of the controls
 */
class Screen(json: JSONObject, dataVersion: Int) {

    /**
     * The fields shown top to bottom, and the actions of the card's action row (null when the
     * screen has none).
     */
    class Content(val fields: List<AppField<*>>, val actions: List<Action<*>>?)

    /** The screen's name, by which it is looked up. */
    val name: String = json.optString("Name")

    /**
     * Assigned in the init block below, which runs after openAction and footer are built.
     */
    val content: Content

    /** When true, [openAction] runs each time the screen opens. */
    val executeActionOnOpen: Boolean = json.optBoolean("ExecuteActionOnOpen")

    /**
     * Null when "OpenAction" is missing or the created control is not an Action.
     */
    val openAction: Action<*>? = json.optJSONObject("OpenAction")?.let {
        ActionFactory.create(it, dataVersion) as? Action<*>
    }

    /** The sticky footer below the screen's content, if any. */
    val footer: LayoutContainer.FooterContainer? = json.optJSONObject("Footer")?.let {
        // Null when the created control is not a FooterContainer.
        ActionFactory.create(it, dataVersion, "FooterControl") as? LayoutContainer.FooterContainer
    }

    init {
        // A screen without "Content" gets no fields and null actions.
        val contentJson = json.optJSONObject("Content") ?: JSONObject()
        // The actions go through the same builder as the fields, and then only Action controls are
        // kept. A missing "Actions" key gives null, while an empty array gives an empty list.
        content = Content(
            fields(contentJson.optJSONArray("Fields"), dataVersion),
            contentJson.optJSONArray("Actions")?.let { fields(it, dataVersion).filterIsInstance<Action<*>>() }
        )
    }

    /**
     * Keeps JSON order. Entries that are not objects, and controls ActionFactory does not build,
     * are skipped, so the result can be shorter than the array.
     */
    private fun fields(array: JSONArray?, dataVersion: Int): List<AppField<*>> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { ActionFactory.create(it, dataVersion) }
        }
    }
}
