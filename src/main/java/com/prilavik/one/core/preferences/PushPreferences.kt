/*
 * Stores a single boolean whose presence, not its value, ends the prompt: shouldShowPrompt only
 * checks that the key exists, so answering no stops the prompt just as answering yes does.
 */
package com.prilavik.one.core.preferences

import com.prilavik.one.utils.AppPreferences

/**
 * The user's answer to the one-time push notification prompt of the main screen.
 */
object PushPreferences {

    private const val KEY_ENABLED = "com.prilavik.one.PushPreferences.ENABLED"

    /**
     * True until the user has answered the prompt once.
     */
    fun shouldShowPrompt(): Boolean = !AppPreferences.contains(KEY_ENABLED)

    /**
     * Stores the user's answer; the prompt is not shown again.
     */
    fun setEnabled(enabled: Boolean) {
        AppPreferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
