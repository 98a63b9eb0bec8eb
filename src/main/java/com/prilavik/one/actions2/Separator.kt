/*
 * A separator entry parsed from JSON, adding nothing to its AppItem base.
 */
package com.prilavik.one.actions2

import org.json.JSONObject

class Separator(json: JSONObject, version: Int, parent: AppField<*>?) : AppItem(json, version, parent)
