package com.prilavik.one.model.actions

/**
 * An action that carries its own label text.
 */
interface TextAction {
    /** The label shown for the action when no translated text key is set. */
    val text: String?
}
