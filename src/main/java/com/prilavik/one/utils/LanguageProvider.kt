/*
 * Supplies the device language to server requests and rewrites URLs. normalizeUrl makes a link
 * absolute. applyToUrl can strip a scale suffix and, on the server's own host, replaces any
 * language parameter with the current one. applyLanguage chains the two. accepts evaluates a
 * visibility expression recursively against values a view model resolves.
 */
package com.prilavik.one.utils

import android.net.Uri
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions2.AppField
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import java.util.Locale

/**
 * The UI language for the server (Accept-Language header, `language` URL parameter), URL helpers
 * for links and images on the server, and the visibility test of fields.
 */
object LanguageProvider {

    private const val LANGUAGE_PARAMETER = "language"
    private val SCALE_SUFFIX = Regex("@\\d+(\\.\\d+)?[xX](?=\\.[^./]+$)")

    /** The UI language as a BCP 47 tag, e.g. "en-US". */
    fun get(): String = Locale.getDefault().toLanguageTag()

    /**
     * The final form of a link [url]: a [proxied] link is a path on the server and is made
     * absolute first; links to the server get the `language` parameter. Empty when the URL cannot
     * be read.
     */
    fun applyLanguage(url: String, proxied: Boolean): String =
        (if (proxied) normalizeUrl(url) else url)?.let { applyToUrl(it, false) } ?: ""

    /**
     * Makes [url] absolute: "//host/…" gets the https scheme and a relative path is resolved
     * against the server base URL. Null when it is blank.
     */
    fun normalizeUrl(url: String): String? {
        val trimmed = url.trim()
        return when {
            trimmed.isEmpty() -> null
            trimmed.startsWith("//") -> "https:$trimmed"
            // Anything with a scheme, such as mailto: or https:, is kept as it is. The rest is
            // joined to the base URL with exactly one slash between the two parts.
            Uri.parse(trimmed).scheme != null -> trimmed
            else -> PrilavikOne.serverBaseUrl?.trimEnd('/') + "/" + trimmed.trimStart('/')
        }
    }

    /**
     * Adds the `language` parameter to a [url] on the server; with [removeScaleSuffix] a scale
     * suffix of the file name ("@2x", "@1.5x" before the extension) is dropped. Null when the URL
     * has no host.
     */
    fun applyToUrl(url: String, removeScaleSuffix: Boolean): String? {
        val uri = Uri.parse(url)
        // Relative URLs have no host and give null, which applyLanguage turns into an empty
        // string.
        val host = uri.host ?: return null
        val builder = uri.buildUpon()
        if (removeScaleSuffix) {
            builder.encodedPath(uri.encodedPath?.replace(SCALE_SUFFIX, ""))
        }
        // On the server's host the query is rebuilt without any old language value, and the
        // current one is appended. For example, "?a=1&language=de" becomes "?a=1&language=en-US"
        // on an en-US device. Other hosts keep their query.
        if (host.equals(PrilavikOne.getServerHost(), ignoreCase = true)) {
            builder.clearQuery()
            for (name in uri.queryParameterNames) {
                if (name == LANGUAGE_PARAMETER) continue
                for (value in uri.getQueryParameters(name)) builder.appendQueryParameter(name, value)
            }
            builder.appendQueryParameter(LANGUAGE_PARAMETER, get())
        }
        return builder.build().toString()
    }

    /**
     * Evaluates a visibility expression: blank means visible; "true"/"false" are literals; a
     * leading "!" negates; anything else is a binding resolved through the view model [source]
     * of the application [app], visible when the value is true, a non-zero number or a non-empty
     * text other than "false" and "0".
     */
    fun accepts(visible: String?, app: CloudApplication, source: ActionDescriptor?): Boolean {
        val expression = visible?.trim()
        if (expression.isNullOrEmpty()) return true
        // Negation is recursive, so "!!x" equals "x"; the remainder is trimmed again in the call.
        if (expression.startsWith("!")) return !accepts(expression.substring(1), app, source)
        if (expression.equals("true", ignoreCase = true)) return true
        if (expression.equals("false", ignoreCase = true)) return false
        // No source, or an unresolved binding, hides the field; any other non-null type counts as
        // visible.
        return when (val value = source?.resolveValue(expression)) {
            null -> false
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> value.isNotEmpty() && !value.equals("false", ignoreCase = true) && value != "0"
            else -> true
        }
    }

    /** Whether [field] is visible: its VisibleBinding evaluated by [accepts]. */
    fun accepts(field: AppField<*>, app: CloudApplication, source: ActionDescriptor?): Boolean =
        accepts(field.visibleBinding, app, source)
}
