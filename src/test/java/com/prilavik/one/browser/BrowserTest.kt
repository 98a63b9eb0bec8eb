/*
 * Robolectric tests of the in-app browser and related screens: BrowserActivity loading server
 * pages with token headers and routing links, downloads through DownloadManager, the log viewer,
 * the full-screen image viewer with pinch zoom, and avatar loading through ImageUtils. Each test
 * signs in against TestBackend, builds the activity from an intent and waits with wait, which
 * idles the main looper 50 ms per round until a condition holds. Robolectric only records what the
 * platform would do, such as page loads, downloads and other apps. So the test does that part
 * itself and checks what the app makes of the result.
 */
package com.prilavik.one.browser

import android.app.DownloadManager
import android.content.*
import android.graphics.*
import android.graphics.drawable.*
import android.net.Uri
import android.os.Environment
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.*
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.logging.LogStore
import com.prilavik.one.utils.Logger
import com.prilavik.one.views.ScreenHeader
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val base get() = TestBackend.server.baseUrl()

    private fun wait(cond: () -> Boolean) = assertTrue(TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() })

    /** The browser as helpers.launch starts it for [path] on the server. */
    private fun browser(path: String, signIn: Boolean = true): Pair<BrowserActivity, WebView> {
        // Callers that set up the session themselves, for example to test a cleared token, pass
        // false.
        if (signIn) TestBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).setData(Uri.parse(base + path))
        val a = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        return a to a.findViewById(R.id.web_view)
    }

    /** Lets a made-up app handle [action] for [type]. */
    private fun handler(action: String, type: String) {
        // The component only has to be registered with the package manager for intents of that
        // type to resolve to it; no such class exists.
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
        // The Authorization header is "Bearer " followed by the token; with the prefix removed,
        // the token must map to the signed-in user.
        assertEquals("anna", TestBackend.server.tokens[headers["Authorization"]!!.removePrefix("Bearer ")])
        assertEquals("3.30", headers["X-Prilavik-MobileClient-Version"])
        // A card link on the server's own host starts PushActivity with the card id taken from the
        // path ("card/1" gives 1) and finishes the browser.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, base + "card/1")
        TestBackend.nextStarted(a)!!.let {
            assertEquals(PushActivity::class.java.name, it.component?.className)
            assertEquals(1, it.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
        }
        assertTrue(a.isFinishing)
        // A fresh browser is built because the first one has finished.
        val (b, web2) = browser("pages/welcome")
        wait { shadowOf(web2).webViewClient != null }
        // For a link to another host, the client returns true (the app handles it) and sends the
        // URL out as ACTION_VIEW.
        assertTrue(shadowOf(web2).webViewClient.shouldOverrideUrlLoading(web2, "https://www.prilavik.example/"))
        assertEquals(Intent.ACTION_VIEW to "https://www.prilavik.example/", TestBackend.nextStarted(b)!!.let { it.action to it.dataString })
        assertTrue(b.isFinishing)
    }

    @Test
    fun linkNoAppHandlesEndsTheScreenWithANotice() {
        TestBackend.signIn()
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the unknown scheme reaches the app's no-app path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).setData(Uri.parse("unknownapp:open"))
        val a = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        wait { a.isFinishing }
        assertEquals(a.getString(R.string.no_app_found_for_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredTokenAsksToSignInAgain() {
        TestBackend.signIn()
        // The session is cleared after signing in, so the browser starts with no valid token.
        Token.clearSession()
        val (a, web) = browser("pages/welcome", signIn = false)
        wait { TestBackend.nextStarted(a)?.component?.className == AuthenticateActivity::class.java.name }
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals(a.getString(R.string.auth_token_expired_reauth), message.text.toString())
        // Without a valid token, no page is loaded at all.
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun downloadLandsInTheAppsDownloadsAndIsOfferedToOpen() {
        val (a, web) = browser("pages/welcome")
        // The download listener is set only during setup, so the test waits for it before calling
        // it.
        wait { shadowOf(web).downloadListener != null }
        handler(Intent.ACTION_VIEW, "text/plain")
        // The file name report.txt comes from the Content-Disposition value; 42 is the reported
        // length.
        shadowOf(web).downloadListener.onDownloadStart(base + "downloads/report.txt", "", "attachment; filename=\"report.txt\"", "text/plain", 42)
        // The download id comes from BrowserViewModel, because the shadow DownloadManager keeps
        // its requests under that id.
        val id = ViewModelProvider(a)[BrowserViewModel::class.java].downloadId.value!!
        // What the system's download manager does: fetch with the request's headers, report completion.
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(id))
        val connection = URL(request.uri.toString()).openConnection()
        // The request's headers are copied onto the connection, so the backend sees the same
        // credentials the app attached.
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(connection.getInputStream().readBytes())
        // Marking the request successful lets the app's completion handling see a finished
        // download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        wait { a.isFinishing }
        // The file lands in the app's external Downloads directory, under the name taken from the
        // header.
        assertTrue(File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt").readText().startsWith("Quarterly"))
        val chooser = TestBackend.nextStarted(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps an intent whose data is a content URI from the app's provider and
        // whose type is the download's MIME type.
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
        // Destructuring takes the first two toolbar ImageButtons that show an IconDrawable: share
        // first, then clear.
        val (share, clear) = (0 until header.childCount).map { header.getChildAt(it) }
            .filter { it is ImageButton && it.drawable is IconDrawable }
        share.performClick()
        assertTrue(TestBackend.nextStarted(a)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Orders synced for the log viewer"))
        clear.performClick()
        // Clearing empties both the text view and the stored log.
        assertEquals("", text.text.toString())
        assertEquals("", LogStore.readLog(a))
    }

    /**
     * Reads a pixel at percentage coordinates: pixel(50, 50) on an 8×8 bitmap reads (4, 4). It
     * works only on a BitmapDrawable; any other drawable fails the cast.
     */
    private fun Drawable?.pixel(x: Int, y: Int) = (this as BitmapDrawable).bitmap.let { it.getPixel(x * it.width / 100, y * it.height / 100) }

    /** Whether the stand-in's last request for [path] carried a valid token, and its client version. */
    private fun imageRequest(path: String) = TestBackend.server.state.getJSONObject("usage").getJSONArray("imageRequests").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.lastOrNull { it.getString("Path") == path }
            ?.let { it.getBoolean("Authorized") to it.getString("ClientVersion") }
    }

    /** Two fingers spreading apart over [v]. */
    private fun pinch(v: View) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Both pointers sit on the view's horizontal centre line, spread pixels left and right of
        // its middle; n is the pointer count, 1 for the first touch.
        fun event(action: Int, spread: Float, n: Int = 2) = MotionEvent.obtain(0, 0, action, n, props, Array(2) {
            MotionEvent.PointerCoords().apply { x = v.width / 2f + if (it == 0) -spread else spread; y = v.height / 2f }
        }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 1))
        // The second pointer goes down with its index shifted into the action bits.
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f))
        // The spread grows from 110 to 150 px in steps of 10, which a scale gesture reads as
        // zooming in.
        for (spread in 110..150 step 10) v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, spread.toFloat()))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageViewerSavesTheSmallImageAndShowsTheImageFullScreenWithCaptionAndZooms() {
        TestBackend.signIn()
        val app = RuntimeEnvironment.getApplication()
        // An 8×8 yellow bitmap serves as the small preview shown before the full image arrives.
        val small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        val intent = Intent(app, ImageZoomActivity::class.java)
            .putExtra("com.prilavik.one.EXTRA_IMAGE_URL", base + "images/gallery/harbour.png")
            .putExtra("com.sitiron.one.EXTRA_CAPTION_TEXT", "Harbour at dawn")
        // putSmallImageExtra writes the bitmap to a file and puts the file's path in the intent.
        ImageZoomActivity.putSmallImageExtra(app, intent, BitmapDrawable(app.resources, small))
        val saved = java.io.File(intent.getStringExtra("com.prilavik.one.EXTRA_SMALL_IMAGE_PATH")!!)
        assertTrue(saved.length() > 0)
        // While the lock is held, the activity's first drawable can only be the preview, so its
        // centre must be yellow.
        val (a, photo) = synchronized(TestBackend.server.state) { // the server holds the image back meanwhile
            val a = Robolectric.buildActivity(ImageZoomActivity::class.java, intent).setup().get()
            a to a.findViewById<PhotoView>(R.id.photo_view).also { assertEquals(Color.YELLOW, it.drawable.pixel(50, 50)) }
        }
        assertFalse(saved.exists()) // the saved image is read back once, then dropped
        // The test waits until the buffering indicator is gone and the centre pixel no longer
        // shows the preview.
        wait { a.findViewById<View>(R.id.buffering).visibility == View.GONE && photo.drawable.pixel(50, 50) != Color.YELLOW }
        assertEquals(0xFF2E7D32.toInt(), photo.drawable.pixel(50, 50))
        assertEquals("Harbour at dawn", a.findViewById<TextView>(R.id.caption).text.toString())
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        pinch(photo)
        // A scale above 1 shows that the pinch zoomed in.
        assertTrue(photo.scale > 1f)
        assertEquals(true to "3.30", imageRequest("images/gallery/harbour.png"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedFileThatIsNoImageGivesNoPhoto() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "notes.txt").apply { writeText("Not a picture") }
        // A file that does not decode as an image gives null rather than an exception.
        assertNull(runBlocking { ImageUtils.getScaledPhotoFromUri(app, Uri.fromFile(file), 100) })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarsAreRoundWithInitialsUntilLoadedAndTheTokenGoesOnlyToTheServer() {
        TestBackend.signIn()
        val a = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        // Two 96×96 ImageViews are added to the activity's content so that they get laid out.
        val (mine, other) = List(2) { ImageView(a).also { a.addContentView(it, ViewGroup.LayoutParams(96, 96)) } }
        ImageUtils.setUserAvatar(mine, "Anna Berg", base + "images/avatar/anna.png")
        // Until the image loads, the avatar shows a placeholder, read here at the left edge at
        // mid-height.
        assertEquals(0xFFDDDDDD.toInt(), mine.drawable.pixel(3, 50))
        wait { mine.drawable.pixel(50, 50) == 0xFFAD1457.toInt() }
        // The corner pixel is fully transparent, which shows that the drawable is cut round.
        assertEquals(0, Color.alpha(mine.drawable.pixel(1, 1)))
        // This is the same server under the host string "localhost"; since the host differs from
        // the base URL, the app must not attach the token.
        val otherHost = base.replace(URL(base).host, "localhost")
        ImageUtils.setUserAvatar(other, "Ben Carter", otherHost + "images/avatar/ben.png")
        wait { imageRequest("images/avatar/ben.png") != null }
        // The request reached the server without a valid token but still carried the client
        // version.
        assertEquals(false to "3.30", imageRequest("images/avatar/ben.png"))
        // One more looper round lets any late load land before the placeholder is checked.
        wait { true }
        assertEquals(0xFFDDDDDD.toInt(), other.drawable.pixel(3, 50))
    }
}
