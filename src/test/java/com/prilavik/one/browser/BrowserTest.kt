package com.prilavik.one.browser

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.activities.BrowserViewModel
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.logging.LogStore
import com.prilavik.one.utils.Logger
import com.prilavik.one.views.ScreenHeader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val base get() = TestBackend.server.baseUrl()

    private fun wait(cond: () -> Boolean) = assertTrue(TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() })

    /** The browser as helpers.launch starts it for [path] on the server, signed in unless told otherwise. */
    private fun browser(path: String, signIn: Boolean = true): Pair<BrowserActivity, WebView> {
        if (signIn) TestBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).setData(Uri.parse(base + path))
        val a = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        return a to a.findViewById(R.id.web_view)
    }

    /** Lets a made-up app handle [action] for [type] (an intent filter on a registered activity). */
    private fun handler(action: String, type: String) {
        val app = ComponentName("org.example.viewer", "org.example.viewer.Main")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(type) })
        }
    }

    @Test
    fun opensServerPageWithTokenHeadersCardLinksInAppOtherHostsOutside() {
        val (a, web) = browser("pages/welcome")
        wait { shadowOf(web).lastLoadedUrl != null }
        assertEquals(base + "pages/welcome", shadowOf(web).lastLoadedUrl)
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        assertEquals("anna", TestBackend.server.tokens[headers["Authorization"]!!.removePrefix("Bearer ")])
        assertEquals("3.30", headers["X-Prilavik-MobileClient-Version"])
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, base + "card/1")
        TestBackend.nextStarted(a)!!.let {
            assertEquals(PushActivity::class.java.name, it.component?.className)
            assertEquals(1, it.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
        }
        assertTrue(a.isFinishing)
        val (b, web2) = browser("pages/welcome")
        wait { shadowOf(web2).webViewClient != null }
        assertTrue(shadowOf(web2).webViewClient.shouldOverrideUrlLoading(web2, "https://www.prilavik.example/"))
        assertEquals(Intent.ACTION_VIEW to "https://www.prilavik.example/", TestBackend.nextStarted(b)!!.let { it.action to it.dataString })
        assertTrue(b.isFinishing)
    }

    @Test
    fun expiredTokenAsksToSignInAgain() {
        TestBackend.signIn()
        Token.clearSession()
        val (a, web) = browser("pages/welcome", signIn = false)
        wait { TestBackend.nextStarted(a)?.component?.className == AuthenticateActivity::class.java.name }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(a.getString(R.string.auth_token_expired_reauth), message.toString())
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun downloadLandsInTheAppsDownloadsAndIsOfferedToOpen() {
        val (a, web) = browser("pages/welcome")
        wait { shadowOf(web).downloadListener != null }
        handler(Intent.ACTION_VIEW, "text/plain")
        shadowOf(web).downloadListener.onDownloadStart(base + "downloads/report.txt", "", "attachment; filename=\"report.txt\"", "text/plain", 42)
        val id = ViewModelProvider(a)[BrowserViewModel::class.java].downloadId.value!!
        // The system's download manager: fetch with the request's headers into its destination, then report completion.
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(id))
        val connection = URL(request.uri.toString()).openConnection()
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(connection.getInputStream().readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        wait { a.isFinishing }
        val file = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt")
        assertTrue(file.readText().startsWith("Quarterly report"))
        val chooser = TestBackend.nextStarted(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.prilavik.one.provider/downloads/report.txt" to "text/plain", open.dataString to open.type)
    }

    @Test
    fun logViewerShowsSharesAndClearsTheLog() {
        TestBackend.signIn()
        Logger.log("Orders synced for the log viewer")
        val a = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val text = a.findViewById<TextView>(R.id.log_text)
        assertTrue(text.text.contains("Orders synced for the log viewer"))
        assertEquals(base, a.findViewById<TextView>(R.id.server_url).text.toString())
        handler(Intent.ACTION_SEND, "text/html")
        val header = a.findViewById<ScreenHeader>(R.id.toolbar)
        val (share, clear) = (0 until header.childCount).map { header.getChildAt(it) }
            .filter { it is ImageButton && it.drawable is IconDrawable }
        share.performClick()
        assertTrue(TestBackend.nextStarted(a)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Orders synced for the log viewer"))
        clear.performClick()
        assertEquals("", text.text.toString())
        assertEquals("", LogStore.readLog(a))
    }
}
