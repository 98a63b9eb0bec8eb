/*
 * Holds the preferences file name, which keeps a default until initialize derives it from the
 * package name.
 */
package com.prilavik.one.analytics

/**
 * Usage analytics of the app. It owns the legacy SharedPreferences file that older versions kept
 * the session token in (read once when the token is migrated).
 */
object AnalyticsTracker {

    /** The name of the tracker's SharedPreferences file. */
    var preferencesName: String = "com.prilavik.one.analytics"
        private set

    /** Sets up the tracker for the app [packageName]; its preferences file is named after it. */
    fun initialize(packageName: String) {
        // For a package "a.b" the name becomes "a.b.analytics".
        preferencesName = "$packageName.analytics"
    }
}
