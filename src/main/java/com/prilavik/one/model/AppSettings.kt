/*
 * Looks up an app's texts by key in the UI language, falling back from the full language tag to
 * its base language and then to "default".
 */
package com.prilavik.one.model

import com.prilavik.one.utils.LanguageProvider
import org.json.JSONObject

/**
 * The settings of an app, read from `{Translations: {"<language>": {"<key>": "<text>"}}}`: the
 * texts of its text keys in each language. A language such as "de-CH" falls back to "de", then to
 * the "default" texts.
 */
class AppSettings(json: JSONObject?) {

    /**
     * A missing Translations object becomes an empty one, so every lookup returns null.
     */
    private val translations: JSONObject = json?.optJSONObject("Translations") ?: JSONObject()

    /** The text of [key] in the UI language; null when the app has none for it. */
    fun translate(key: String): String? {
        val language = LanguageProvider.get()
        // "de-CH" tries "de-CH", "de" and "default" in order; the first language object that has
        // the key wins.
        return listOf(language, language.substringBefore('-'), "default")
            .mapNotNull { translations.optJSONObject(it) }
            .firstOrNull { it.has(key) }
            ?.optString(key)
    }
}
