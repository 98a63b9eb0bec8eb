package com.prilavik.one.data

import com.prilavik.one.model.CloudApplication
import org.json.JSONObject

/**
 * The app of a card: a [CloudApplication] read from a card definition, which also tells whether
 * the card is a task.
 */
class CardDefinition(json: JSONObject) : CloudApplication(json) {

    /** True for task cards, whose actions complete a task. */
    val isTask: Boolean = json.optBoolean("IsTask")
}
