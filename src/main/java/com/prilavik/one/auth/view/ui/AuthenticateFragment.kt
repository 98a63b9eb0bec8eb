/*
 * Hosts the sign-in web page in a WebView and turns the page's JavaScript callback into a success
 * or failure result for the host activity. onCreateView shows progress, registers a JsBridge as
 * "external", installs a WebViewClient and loads the sign-in URL with caching disabled. The client
 * prefills the user id on finished pages, hides progress, sends mailto links to an email app, and
 * answers HTTP auth and SSL errors with dialogs. When the page calls notify, JsBridge reports true
 * on a successful token response, or shows an error and reports false, through
 * FragmentResultListener.onFragmentResult.
 */
package com.prilavik.one.auth.view.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.dataaccess.TokenResponse
import com.prilavik.one.appusage.UserId
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

class AuthenticateFragment : Fragment() {

    /**
     * Page scripts report the sign-in outcome through this object; callback gets true only when
     * the parsed token response reports success, and false on every other path of notify.
     */
    class JsBridge(private val callback: (Boolean) -> Unit) {

        /**
         * Capitalised alias so the page can call either external.Notify or external.notify; it
         * delegates unchanged.
         */
        @JavascriptInterface
        fun Notify(response: String?) {
            notify(response)
        }

        @JavascriptInterface
        fun notify(response: String?) {
            // Stays null when the response is blank or parsing throws, so the failure message
            // below then gets a null argument instead of a server message.
            var tokenResponse: TokenResponse? = null
            if (!response.isNullOrBlank()) {
                Logger.log("Token received")

                try {
                    tokenResponse = Token.parseJsonToken(response)
                    if (tokenResponse.success) {
                        callback(true)
                        return
                    } else Logger.error("Error getting token: ${tokenResponse.message} ${tokenResponse.statusCode}")
                } catch (e: JSONException) {
                    Logger.error("Error parsing and saving full access token", e)
                }
            } else Logger.error("Error getting token, response is null or empty")

            // A 403 status fills the authentication_failure format with the user-deleted text; any
            // other parsed failure fills it with the server message, e.g. status 401 with message
            // "Bad token" yields the format filled with "Bad token".
            val failstring = PrilavikOne.instance.resources.getString(R.string.authentication_failure,
                tokenResponse?.let {
                    if (it.statusCode == 403) {
                        PrilavikOne.instance.resources.getString(R.string.authentication_failure_user_deleted)
                    } else {
                        it.message
                    }
                }
            )

            DialogManager.showError(failstring)
            callback(false)
        }
    }

    companion object {
        /**
         * The flag goes into the fragment arguments under a fixed key, so it is kept when the
         * fragment is recreated.
         */
        fun newInstance(forceReauth: Boolean) = AuthenticateFragment().apply {
            arguments = Bundle().apply {
                putBoolean("com.prilavik.one.EXTRA_FORCE_REAUTH", forceReauth)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Show progress dialog
        val activity = activity as AuthenticateActivity
        // The host must be an AuthenticateActivity or the cast above throws; this progress stays
        // up until a page finishes loading.
        activity.showProgress(getString(R.string.logging_in))

        Logger.d("Loading authentication WebView...")

        val view = inflater.inflate(R.layout.fragment_authenticate, container, false)

        activity.setProgressText(R.string.checking_authentication_dialog)

        val webView: WebView = view.findViewById(R.id.webBrowser)
        webView.settings.javaScriptEnabled = true
        // Inside the lambda this is the fragment, so the host activity receives the fragment with
        // the bridge's result; with no activity attached the result is dropped.
        webView.addJavascriptInterface(JsBridge { success -> (this@AuthenticateFragment.activity as FragmentResultListener?)?.onFragmentResult(this, success)}, "external")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every finished page, redirects included, and fills both the username
                // and Email inputs only when a stored user id exists and is not blank.
                UserId.encodedUserId?.let {
                    if (it.isNotBlank()) {
                        // Quoted as a JavaScript string literal
                        val username = JSONObject.quote(Uri.decode(it))
                        view.evaluateJavascript("document.getElementById('username').value = $username", null)
                        view.evaluateJavascript("document.getElementById('Email').value = $username", null)
                    }
                }

                activity.hideProgress()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Matched case-insensitively; mailto links open an email-app chooser, and
                // returning true keeps the WebView from navigating to them.
                if (url != null && url.startsWith("mailto:", true)) {
                    val intent = Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse(url)), getString(R.string.choose_email_app))
                    startActivity(intent)
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // The request-based overload, used from API 24, forwards the URL string to the
                // overload above so both share the mailto handling.
                return shouldOverrideUrlLoading(view, request?.url?.toString())
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler?, host: String?, realm: String?) {
                context?.let {
                    // Typed credentials go to the handler to retry the request, ignoring the host
                    // and realm echoed back; cancelling aborts the request.
                    val loginDialog = LoginDialog(it, host, realm)
                    loginDialog.credentialsCallback = { h, r, user, pass -> handler?.proceed(user, pass) }
                    loginDialog.cancelCallback = { handler?.cancel() }
                    loginDialog.show()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)

                context?.let {
                    val url = if (error.url.length > 40) "${error.url.substring(0, 30)}\u2026" else null
                    // Maps the primary SslError code to its constant name for the message; codes
                    // other than the six listed show as SSL_ERROR_UNKNOWN.
                    val errorString = when (error.primaryError) {
                        SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID"
                        SslError.SSL_EXPIRED -> "SSL_EXPIRED"
                        SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH"
                        SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED"
                        SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID"
                        SslError.SSL_INVALID -> "SSL_INVALID"
                        else -> "SSL_ERROR_UNKNOWN"
                    }

                    var msg = getString(R.string.ssl_error_message) + errorString
                    if (url != null) {
                        msg += getString(R.string.ssl_error_message_url) + url
                    }

                    // With back disabled, OK is the only way out, and it finishes the host
                    // activity, ending the sign-in attempt.
                    AlertDialog.Builder(it)
                        .setTitle(R.string.ssl_error_title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok_text) { dialog, _ ->
                            this@AuthenticateFragment.activity?.finish()
                            dialog.dismiss()
                        }
                        // Don't let the back button to take it away
                        .setCancelable(false)
                        .create()
                        .show()
                }

                Logger.error("SSL error received: $error")
            }
        }

        // Form data is not saved, and the cache is bypassed and cleared including disk files, so
        // the sign-in page is fetched from the network rather than a stored copy.
        webView.settings.apply {
            setSaveFormData(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        webView.clearCache(true)

        val customerDomain = getString(R.string.customer_domain)
        // An empty customer_domain resource means the stored user id names the account; otherwise
        // the configured domain is sent for every user.
        val signInId = if (customerDomain.isEmpty()) {
            UserId.encodedUserId
        } else {
            customerDomain
        }
        // The URL has the form serverBaseUrl/account/signin/?id=<signInId>, followed by the
        // formatted identity-provider parameter and &force=true.
        webView.loadUrl(
            PrilavikOne.serverBaseUrl +
                "/account/signin/" +
                "?id=" + signInId +
                getString(R.string.identity_provider_corp_param, getString(R.string.identity_provider_corp_value)) +
                "&force=true"
        )

        return view
    }
}
