/*
 * Shows the server's change-password page inside a WebView, entering and leaving with slide
 * animations. The WebView client shows a progress dialog whenever a page starts loading and hides
 * it when that page finishes, so each navigation inside the page toggles it. The URL is loaded
 * only when Token.changePasswordAllowed is true; otherwise the WebView stays blank.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.appusage.UserId
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.views.ScreenHeader

internal class ChangePasswordActivity : ActivityCallback() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Entering from the right pairs with leaving to the right in finish(), so the screen
        // arrives and departs on the same side.
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        setContentView(R.layout.activity_change_password)
        setSupportActionBar(findViewById<ScreenHeader>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayUseLogoEnabled(false)
        }

        val changePasswordWebView = findViewById<WebView>(R.id.change_password_web_view)
        // JavaScript is switched on before any URL is loaded, so the page's scripts run from the
        // first load.
        changePasswordWebView.settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.change_password_web_view).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showProgress(getString(R.string.loading_dialog_text))
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideProgress()
            }
        }
        // The formatted resource is appended straight after the encoded user id, so it must carry
        // its own separator between query parameters.
        val identityProviderCorpParam =
            getString(R.string.identity_provider_corp_param, getString(R.string.identity_provider_corp_value))

        if (Token.changePasswordAllowed) {
            // The URL is serverBaseUrl, then "/account/changepassword/?id=", then the encoded user
            // id, then the corp parameter string, in that order.
            val changePwUrl = "${PrilavikOne.serverBaseUrl}/account/changepassword/?id=${UserId.encodedUserId}${identityProviderCorpParam}"
            findViewById<WebView>(R.id.change_password_web_view).loadUrl(changePwUrl)
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }
}
