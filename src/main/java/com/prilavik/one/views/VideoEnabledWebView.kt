/*
 * Sets its own chrome client at construction. When the page asks for full screen, that client
 * places the page's view over the activity's whole window decor and hides the web view until the
 * page leaves full screen. The client keeps the shown view and its callback between the show and
 * hide calls.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * A WebView whose HTML5 videos can go full screen: the page's full-screen view is laid over the
 * whole window, and the web view comes back when the page leaves full screen.
 */
class VideoEnabledWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    init {
        // Setting a different chrome client later replaces this one and its full-screen handling.
        webChromeClient = FullScreenChromeClient()
    }

    private inner class FullScreenChromeClient : WebChromeClient() {
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            val decor = findActivity()?.window?.decorView as? ViewGroup
            // A second request while a view is showing, or a missing activity window, is refused:
            // the page is told at once that the view is hidden.
            if (customView != null || decor == null) {
                callback.onCustomViewHidden()
                return
            }
            customView = view
            customViewCallback = callback
            decor.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // INVISIBLE keeps the web view's place in the layout, so the page returns to the same
            // spot.
            this@VideoEnabledWebView.visibility = View.INVISIBLE
        }

        override fun onHideCustomView() {
            // A hide request with nothing shown does nothing.
            val view = customView ?: return
            (view.parent as? ViewGroup)?.removeView(view)
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            this@VideoEnabledWebView.visibility = View.VISIBLE
        }
    }

    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            // Unwraps layers such as a theme wrapper around the activity. The loop ends at an
            // Activity or at a context that is not a wrapper.
            c = c.baseContext
        }
        return null
    }
}
