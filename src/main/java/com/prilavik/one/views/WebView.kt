/*
 * Hosts a platform WebView with JavaScript on. render fixes its height once, and bindData loads
 * either the field's resolved HTML or its resolved address with the language applied.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import com.prilavik.one.actions2.Web
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.LanguageProvider

/**
 * A web field: its HTML content, or the page at its address. It is as high as the field says,
 * or, when full-screen, as high as the host makes it.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class WebView(
    context: Context,
    cloudApplication: CloudApplication,
    private val web: Web,
    valueSource: ActionDescriptor?,
    container: WebControlView
) : ExpandingControl(context, cloudApplication, web, valueSource, container) {

    private lateinit var page: android.webkit.WebView

    override fun isFullScreen(): Boolean = web.isFullScreen

    override fun render() {
        page = android.webkit.WebView(context).apply { settings.javaScriptEnabled = true }
        // Full screen fills the host. Otherwise a positive height is taken in dp, so 200 becomes
        // 200 dp in pixels; zero or a negative height wraps the content.
        val height = when {
            web.isFullScreen -> ViewGroup.LayoutParams.MATCH_PARENT
            web.height > 0 -> ImageUtils.dpToPx(web.height)
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, height))
    }

    override fun bindData() {
        if (web.hasHtmlContent()) {
            // With a null base URL, relative links in the HTML have no origin. Content that
            // resolves to null loads an empty page.
            page.loadDataWithBaseURL(null, viewModel.resolve(web.htmlContent).orEmpty(), "text/html", "utf-8", null)
        } else {
            viewModel.resolve(web.url)
                ?.let { LanguageProvider.applyLanguage(it, web.isProxied) }
                ?.takeIf { it.isNotBlank() }
                ?.let { page.loadUrl(it) }
        }
    }
}
