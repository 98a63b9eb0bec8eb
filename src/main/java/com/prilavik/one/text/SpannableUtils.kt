/*
 * Adds web and e-mail links to styled text while keeping its existing URL spans, so text from HTML
 * keeps its anchors.
 */
package com.prilavik.one.text

import android.text.Spannable
import android.text.style.URLSpan
import android.text.util.Linkify

/**
 * Helpers for styled text.
 */
object SpannableUtils {

    /**
     * Turns the web addresses and e-mail addresses in [text] into clickable link spans, keeping the
     * links it already has (such as those of HTML anchors).
     */
    fun makeLinksClickable(text: Spannable) {
        // Each span is saved with its range. After Linkify runs, a saved span is restored only
        // where no URL span overlaps that range. An anchor whose text Linkify also matched keeps
        // the new link instead of getting two.
        val existing = text.getSpans(0, text.length, URLSpan::class.java)
            .map { Triple(it, text.getSpanStart(it), text.getSpanEnd(it)) }
        // Linkify drops the URL spans already there, so they are put back where no new link covers
        // them.
        Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
        for ((span, start, end) in existing) {
            if (text.getSpans(start, end, URLSpan::class.java).isEmpty()) {
                text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
