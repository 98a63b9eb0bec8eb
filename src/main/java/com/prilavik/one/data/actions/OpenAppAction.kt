package com.prilavik.one.data.actions

/**
 * An action that opens a micro-app in MicroAppActivity.
 */
interface OpenAppAction {
    /** The id of the micro-app to open. */
    val appId: String?

    /** The version of the micro-app to open. */
    val version: String?

    /** The id of the app's category, a number; null when the app has none. */
    val categoryId: String?
}
