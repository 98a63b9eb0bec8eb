package com.prilavik.one.data.actions

/**
 * An action that shows a message to the user in a dialog.
 */
interface BulkAction {
    /** The message, or the binding that resolves to it. */
    val message: String?
}
