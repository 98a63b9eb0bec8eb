package com.prilavik.one.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.imagetools.ImageUtils
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTest {

    private val base get() = TestBackend.server.baseUrl()

    private fun wait(cond: () -> Boolean) = assertTrue(TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() })

    private fun Drawable?.pixel(x: Int, y: Int) = (this as BitmapDrawable).bitmap.let { it.getPixel(x * it.width / 100, y * it.height / 100) }

    /** The stand-in's record of the last request for [path]. */
    private fun imageRequest(path: String): JSONObject {
        val all = TestBackend.server.state.getJSONObject("usage").getJSONArray("imageRequests")
        return (all.length() - 1 downTo 0).map { all.getJSONObject(it) }.first { it.getString("Path") == path }
    }

    /** Two fingers spreading apart over [v]. */
    private fun pinch(v: View) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, spread: Float, n: Int = 2) = MotionEvent.obtain(0, 0, action, n, props, Array(2) {
            MotionEvent.PointerCoords().apply { x = v.width / 2f + if (it == 0) -spread else spread; y = v.height / 2f }
        }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 1))
        v.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f))
        for (spread in 110..150 step 10) v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, spread.toFloat()))
    }

    @Test
    fun imageViewerShowsTheImageFullScreenWithCaptionAndZooms() {
        TestBackend.signIn()
        val app = RuntimeEnvironment.getApplication()
        val small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        val intent = Intent(app, ImageZoomActivity::class.java)
            .putExtra("com.prilavik.one.EXTRA_IMAGE_URL", base + "images/gallery/harbour.png")
            .putExtra("com.sitiron.one.EXTRA_CAPTION_TEXT", "Harbour at dawn")
        ImageZoomActivity.putSmallImageExtra(app, intent, BitmapDrawable(app.resources, small))
        val (a, photo) = synchronized(TestBackend.server.state) { // the server holds the image back meanwhile
            val a = Robolectric.buildActivity(ImageZoomActivity::class.java, intent).setup().get()
            a to a.findViewById<PhotoView>(R.id.photo_view).also { assertEquals(Color.YELLOW, it.drawable.pixel(50, 50)) }
        }
        wait { a.findViewById<View>(R.id.buffering).visibility == View.GONE && photo.drawable.pixel(50, 50) != Color.YELLOW }
        assertEquals(0xFF2E7D32.toInt(), photo.drawable.pixel(50, 50))
        assertEquals("Harbour at dawn", a.findViewById<TextView>(R.id.caption).text.toString())
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        pinch(photo)
        assertTrue(photo.scale > 1f)
        assertEquals(true to "3.30", imageRequest("images/gallery/harbour.png").let { it.getBoolean("Authorized") to it.getString("ClientVersion") })
    }

    @Test
    fun avatarsAreRoundWithInitialsUntilLoadedAndTheTokenGoesOnlyToTheServer() {
        TestBackend.signIn()
        val a = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val (mine, other) = List(2) { ImageView(a).also { a.addContentView(it, ViewGroup.LayoutParams(96, 96)) } }
        ImageUtils.setUserAvatar(mine, "Anna Berg", base + "images/avatar/anna.png")
        assertEquals(0xFFDDDDDD.toInt(), mine.drawable.pixel(3, 50))
        wait { mine.drawable.pixel(50, 50) == 0xFFAD1457.toInt() }
        assertEquals(0, Color.alpha(mine.drawable.pixel(1, 1)))
        val otherHost = base.replace(URL(base).host, "localhost")
        ImageUtils.setUserAvatar(other, "Ben Carter", otherHost + "images/avatar/ben.png")
        wait { TestBackend.server.log.contains("GET images/avatar/ben.png") }
        assertEquals(false to "3.30", imageRequest("images/avatar/ben.png").let { it.getBoolean("Authorized") to it.getString("ClientVersion") })
        wait { true }
        assertEquals(0xFFDDDDDD.toInt(), other.drawable.pixel(3, 50))
    }
}
