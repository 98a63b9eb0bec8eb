/*
 * Shows a server page in a WebView, or hands non-http links to another app. onCreate binds
 * BrowserViewModel LiveData to the header, image viewer, download bar, retry controls and page
 * spinner. Only when no download is already tracked does it read the intent data, check the token
 * (reauthenticating if needed) and call loadPage. loadPage sends auth headers and attaches
 * PageWebViewClient and the view model's download listener. PageWebViewClient reports load
 * completion and main-frame errors back to the view model, and sends other-host and card links out
 * of this screen, while DownloadFinishedReceiver waits for the tracked download's completion
 * broadcast.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.helpers.TimeZoneOffsets
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.TokenStatus
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.views.VideoEnabledWebView
import kotlinx.coroutines.launch

/**
 * UI state lives in the view model's LiveData, which outlasts configuration changes, so the
 * observers registered in onCreate re-apply the current state whenever the activity is rebuilt.
 */
class BrowserActivity : ActivityCallback() {
    /**
     * Lazily retrieve the view model for this [Activity].
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(BrowserViewModel::class.java) }

    /**
     * Lazy, so the same receiver instance is registered, observed by the lifecycle and
     * unregistered; registerReceiver and unregisterReceiver must be given the same object.
     */
    private val downloadReceiver by lazy { DownloadFinishedReceiver() }

    /**
     * The method [onCreate] seeds the [WebView] with content and fetches Uri's to preprocess
     * and handles several events from [BrowserViewModel]. Among them
     * [mainScope] is launched in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // The spinner starts visible and is cleared by PageWebViewClient when a page commits or
        // finishes, or by showDownloadProgress(true).
        viewModel.busy.value = true

        viewModel.fileName.observe(this, Observer { fileName ->
            findViewById<ScreenHeader>(R.id.toolbar).setHeaderTitle(fileName)
        })

        viewModel.imageUri.observe(this, Observer { uri ->
            uri ?: return@Observer

            val viewer = findViewById<PhotoView>(R.id.image_display)
            viewer.visibility = View.VISIBLE
            ImageLoader.loadImage(this, uri, viewer)
        })

        // A true value shows the download bar and starts listening for completion broadcasts;
        // false or null hides the bar.
        viewModel.finishedState.observe(this, Observer { finished ->
            if (finished == true) {
                showDownloadProgress(true)
                downloadReceiver.register()
            }
            else {
                showDownloadProgress(false)
            }
        })

        // The activity closes after handing the intent to a chooser or showing the toast, whether
        // or not an app was found.
        viewModel.viewIntent.observe(this, Observer { intent ->
            intent ?: return@Observer

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.open_with)))
            } else {
                ToastUtils.show(this, R.string.no_app_found_for_file)
            }
            finish()
        })

        viewModel.progress.observe(this, Observer { progress ->
            progress ?: return@Observer

            val progressBar = findViewById<ProgressBar>(R.id.download_progress)
            progressBar.progress = progress
        })

        // Uses showRetryButton's defaults: the download_failed label and a click that calls
        // retryPendingDownload.
        viewModel.failed.observe(this, Observer { failed ->
            failed ?: return@Observer
            showRetryButton(failed)
        })

        // Switches the bar to indeterminate and the label to waiting_for_network while paused.
        viewModel.paused.observe(this, Observer paused@ { paused ->
            paused ?: return@paused

            setDownloadIndeterminate(paused)
        })

        // Reuses the download retry controls for page errors, with a page_load_failed label and a
        // click that calls dismiss.
        viewModel.dismissed.observe(this, Observer dismissed@ { dismissed ->
            dismissed ?: return@dismissed

            showRetryButton(dismissed, View.OnClickListener { viewModel.dismiss() }, R.string.page_load_failed)

            // When a false value arrives, the controls hide and the page is reloaded.
            if (!dismissed) {
                findViewById<VideoEnabledWebView>(R.id.web_view).reload()
            }
        })

        viewModel.busy.observe(this, Observer { busy ->
            val progressBar = findViewById<ProgressBar>(R.id.page_progress)
            progressBar.visibility = if (busy == true) View.VISIBLE else View.GONE
        })

        // Observed before the early return too: a download running across a recreation registers
        // the receiver again (finishedState above), and it must be unregistered on destroy.
        lifecycle.addObserver(downloadReceiver)

        // A stored download id means the view model is already tracking a download, for example
        // after a configuration change, so the page is not loaded again.
        if (viewModel.downloadId.value != null) return

        val uri = intent.data
        uri?.let {
            // startsWith("http") accepts both http and https. Any other scheme, such as mailto,
            // goes to ACTION_VIEW and the activity finishes.
            if (uri.scheme?.startsWith("http") == true) {
                // The header shows the raw url until onPageCommitVisible replaces it with the
                // committed url.
                viewModel.fileName.value = uri.toString()

                // check if token is expired
                viewModel.busy.value = true
                viewModel.mainScope.launch {
                    // An Expired or Empty token triggers reauthentication, and the page loads only
                    // if the callback reports success. Otherwise nothing loads and busy stays
                    // true.
                    when (Token.checkAuthentication()) {
                        TokenStatus.Expired, TokenStatus.Empty -> {
                            DialogManager.showError(R.string.auth_token_expired_reauth)
                            AuthFlow.reauthenticate(this@BrowserActivity) {
                                if (it) {
                                    viewModel.mainScope.launch {
                                        // Passing savedInstanceState lets loadPage restore history
                                        // instead of requesting the url again.
                                        this@BrowserActivity.loadPage(uri.toString(), savedInstanceState)
                                    }
                                }
                            }
                        }
                        else -> {
                            viewModel.mainScope.launch {
                                this@BrowserActivity.loadPage(uri.toString(), savedInstanceState)
                            }
                        }
                    }
                }
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    ToastUtils.show(this, R.string.no_app_found_for_file)
                }
                finish()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPage (url: String, savedInstanceState: Bundle?) {
        val webView = findViewById<VideoEnabledWebView>(R.id.web_view)
        // With saved state, restoreState brings back the previous history and no headers are sent.
        // Otherwise the url is requested with the headers below.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            // The bearer token is read at call time, so a reauthentication that just finished
            // supplies the new token.
            val headers = mapOf(
                "Authorization" to "Bearer ${Token.getSecurityToken()}",
                "X-Prilavik-MobileClient-Version" to PrilavikOne.versionName,
                "Accept-Language" to LanguageProvider.get(),
                "UserDeviceType" to "1",
                "X-Prilavik-UtcOffset" to TimeZoneOffsets.utcOffset().toString())
            webView.loadUrl(url, headers)
        }

        webView.settings.javaScriptEnabled = true

        // The client gets the activity so its callbacks can write to the activity's view model.
        webView.webViewClient = PageWebViewClient(webView, this, savedInstanceState, url)
        // Downloads started from the page go to the view model's listener, which drives the
        // download LiveData observed in onCreate.
        webView.setDownloadListener(viewModel.downloadListener)
    }

    /**
     *  Display or hide the progressBar
     */
    private fun showDownloadProgress(show: Boolean) {
        // Starting a download clears the page spinner; hiding the bar leaves busy unchanged.
        if (show) {
            viewModel.busy.value = false
        }
        val progressBar = findViewById<ProgressBar>(R.id.download_progress)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE

        val progressLabel = findViewById<TextView>(R.id.download_progress_label)
        progressLabel.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     *  Display or hide the retry button
     */
    private fun showRetryButton(
        show: Boolean,
        onClick: View.OnClickListener = View.OnClickListener { viewModel.retryPendingDownload() },
        @StringRes retryLabelText: Int = R.string.download_failed) {

        val visibility = if (show) View.VISIBLE else View.GONE

        val views = arrayOf<View>(
            findViewById<ImageButton>(R.id.retry),
            findViewById<TextView>(R.id.retry_label)
        )
        // A listener is attached only when showing, so hidden views keep whatever listener they
        // last had.
        for (view in views) {
            view.visibility = visibility
            if (show) {
                view.setOnClickListener(onClick)
            }
        }

        val retryLabel = findViewById<TextView>(R.id.retry_label)
        // The label text is set even when hiding, so the last caller's label remains for the next
        // show.
        retryLabel.setText(retryLabelText)
    }

    private fun setDownloadIndeterminate(indeterminate: Boolean) {
        val progressIndicator = findViewById<ProgressBar>(R.id.download_progress)
        progressIndicator.isIndeterminate = indeterminate

        val progressLabel = findViewById<TextView>(R.id.download_progress_label)
        progressLabel.setText(if (indeterminate) R.string.waiting_for_network else R.string.downloading)
    }

    /**
     * Method overridden to resolve back actions against the [WebView].
     */
    override fun onBackPressed() {
        if (!findViewById<VideoEnabledWebView>(R.id.web_view).canGoBack())
            super.onBackPressed()
        findViewById<VideoEnabledWebView>(R.id.web_view).goBack()
    }

    /**
     * Records the current [WebView] state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is the state that loadPage passes to restoreState after recreation.
        findViewById<VideoEnabledWebView>(R.id.web_view).saveState(outState)
    }

    /**
     * DownloadFinishedReceiver listens for the android framework signal that the DownloadManager has completed
     */
    private inner class DownloadFinishedReceiver: BroadcastReceiver(), LifecycleObserver {

        /**
         * Guards against double registration or unregistration. unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not registered.
         */
        private var isRegistered = false

        @Synchronized
        fun register() {
            if (isRegistered) {
                return
            }

            registerReceiver(this, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            isRegistered = true
        }

        /**
         * Runs on ON_DESTROY because onCreate adds this receiver as a lifecycle observer.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        @Synchronized
        fun unregister() {
            if (!isRegistered) {
                return
            }

            unregisterReceiver(this)
            isRegistered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return

            // Defaults to -1 when the extra is missing. Completions for other downloads, or
            // arriving while no id is stored, are ignored.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (downloadId != viewModel.downloadId.value) {
                return
            }

            // The view model decides the outcome from the id. Only one download is tracked, so the
            // receiver then stops listening.
            viewModel.checkStatus(downloadId)

            // close up shop
            unregister()
        }
    }

    class PageWebViewClient(private val webView: VideoEnabledWebView, private val activity: BrowserActivity, private val bundle: Bundle?, private val url: String): WebViewClient() {

        /**
         * Override method that binds Progress bar visibility to [BrowserViewModel] Busy state.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Also called after reloads triggered by a dismissed error, clearing the spinner
            // again.
            activity.viewModel.busy.value = false
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)

            // Reports the url actually shown, which may differ from the requested one after
            // redirects.
            activity.viewModel.busy.value = false
            if (url != null) {
                activity.viewModel.fileName.value = url
            }
        }

        /**
         * Older-API overload: every navigation, including subframes, goes through handleDeepLink.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
            val url = Uri.parse(urlString)
            return handleDeepLink(url) || super.shouldOverrideUrlLoading(view, urlString)
        }

        /**
         * Only main-frame navigations are checked, so frames from other hosts load inside the
         * page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return if (request.isForMainFrame && handleDeepLink(request.url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        /**
         * Older-API overload: any error marks the page dismissed, which shows the retry controls.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            activity.viewModel.dismissed.value = true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            // Subresource failures, such as a missing image, are ignored.
            if (request.isForMainFrame) {
                activity.viewModel.dismissed.value = true
            }
        }

        /**
         * Helper method to determine if a deep link should be opened.
         *
         * @param[url]  The url to be parsed and determined
         * @returns the boolean if the link was handles
         */
        private fun handleDeepLink(url: Uri): Boolean {
            // Links to other hosts are opened outside this screen
            if (!url.host.equals(PrilavikOne.getServerHost(), true)) {
                // A null host never equals the server host, so such urls also leave this screen.
                TimeZoneOffsets.openInExternalBrowser(activity, url)
                activity.finish()
                return true
            }

            url.path?.let { urlPath ->
                if (urlPath.matches(Regex("^/(?:#/)?card/\\d+$"))) {
                    val linkedCardId = url.pathSegments.last().toInt()
                    val i = Intent(webView.context, PushActivity::class.java)
                    // Give each launch a distinct action
                    i.action = "" + linkedCardId + Math.random()
                    // PushActivity reads the card id from this extra.
                    i.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", linkedCardId)
                    webView.context.startActivity(i)
                    activity.finish()
                    return true
                }
            }

            // Returning false lets the WebView load the same-host url itself.
            return false
        }
    }
}
