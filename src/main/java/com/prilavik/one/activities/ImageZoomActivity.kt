/*
 * Full-screen viewer for one image URL passed in the intent. A caller first uses
 * putSmallImageExtra to save the small image to a temp file. The viewer shows it as a placeholder
 * while ImageLoader fetches the full image in a coroutine, then swaps the image in and enables
 * zooming. The screen stays immersive: it hides the system bars on start, and when they reappear a
 * handler hides them again after a delay. onPause drops a pending hide, and onDestroy cancels the
 * load's job. An optional caption switches between a short view and a scrollable expanded view.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.github.chrisbanes.photoview.PhotoView
import com.prilavik.one.R
import com.prilavik.one.androidext.isEllipsized
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.loadBitmap
import com.prilavik.one.imagetools.saveBitmapToTemp
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ImageZoomActivity : ActivityCallback(), CoroutineScope {

    companion object {
        /** How long the system bars stay visible after a swipe brought them back. */
        private const val HIDE_UI_DELAY_MS = 3000L

        /**
         * Only a BitmapDrawable has a bitmap to save. Any other drawable, or none (the image has
         * not loaded yet), adds no extra, and the viewer then opens without a placeholder.
         */
        fun putSmallImageExtra(context: Context, intent: Intent, drawable: Drawable?) {
            (drawable as? BitmapDrawable)?.bitmap?.apply {
                // onCreate reads this path back under the same key and decodes it with loadBitmap
                // to get the placeholder.
                intent.putExtra("com.prilavik.one.EXTRA_SMALL_IMAGE_PATH", saveBitmapToTemp(context))
            }
        }
    }

    /**
     * Parent of the coroutine launched in onCreate; cancelling it in onDestroy stops a load still
     * running after the screen closes.
     */
    private val job = Job()

    /**
     * Running on the main dispatcher lets the code after loadImage set the view directly.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val decorView by lazy { window.decorView }
    /**
     * Handler() binds to the looper of the thread that first touches it, which is the main thread
     * here, so the hide runs on the UI thread.
     */
    private val mainHandler by lazy { Handler() }
    /**
     * A single shared instance, so removeCallbacks can find and cancel the exact runnable that was
     * posted.
     */
    private val hideUiRunnable = Runnable { enterImmersiveMode() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_zoom)
        // The literal is ARGB with alpha 0x99 (153 of 255, about 60% opaque black); toInt() is
        // needed because the value does not fit a positive Int.
        ViewCompat.setBackgroundTintList(
            findViewById<ImageButton>(R.id.close_button), ColorStateList.valueOf(0x99000000.toInt()))
        // The spinner stays up and zoom stays off until onLoaded reports the full image.
        findViewById<ProgressBar>(R.id.buffering).visibility = View.VISIBLE
        findViewById<PhotoView>(R.id.photo_view).apply {
            setZoomable(false)
        }

        val imageUrl = intent.getStringExtra("com.prilavik.one.EXTRA_IMAGE_URL")

        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Null when no path extra was passed or no bitmap could be loaded from it; the view is
        // then left empty until the full image arrives.
        val placeholderDrawable: BitmapDrawable? = intent.getStringExtra("com.prilavik.one.EXTRA_SMALL_IMAGE_PATH")
            ?.let { loadBitmap(it) }
            ?.let { BitmapDrawable(resources, it) }
        // Shown until the full image arrives; the loader below returns a drawable, not into a view.
        findViewById<PhotoView>(R.id.photo_view).setImageDrawable(placeholderDrawable)

        launch {
            val drawable =
                ImageLoader.loadImage(
                    this@ImageZoomActivity, imageUrl.orEmpty(), placeholderDrawable = placeholderDrawable,
                    // Glide calls this on its own thread for a load that returns a drawable.
                    onLoaded = { runOnUiThread {

                        findViewById<ProgressBar>(R.id.buffering).visibility = View.GONE
                        findViewById<PhotoView>(R.id.photo_view).apply {
                            setZoomable(true)
                        }

                    } })

            // Runs only after loadImage returns, replacing the placeholder with the full drawable.
            findViewById<PhotoView>(R.id.photo_view).setImageDrawable(drawable)
        }

        findViewById<ImageButton>(R.id.close_button).apply {
            setOnClickListener {
                closeImage()
            }
        }

        // When the system bars come back (a swipe from the edge), they are hidden again after a
        // while.
        @Suppress("DEPRECATION")
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                // Removing first keeps at most one pending hide, so each reappearance of the bars
                // restarts the full 3-second wait instead of stacking runnables.
                mainHandler.removeCallbacks(hideUiRunnable)
                mainHandler.postDelayed(hideUiRunnable, HIDE_UI_DELAY_MS)
            }
        }

        // This extra has its own key; with no caption, neither caption view gets text or a click
        // listener.
        intent.getStringExtra("com.sitiron.one.EXTRA_CAPTION_TEXT")?.let {
            findViewById<TextView>(R.id.caption).apply {
                text = it
                visibility = View.VISIBLE
                setOnClickListener {
                    // Only a truncated caption expands; tapping one that already fits does
                    // nothing.
                    if (isEllipsized) {
                        this@ImageZoomActivity.findViewById<ScrollView>(R.id.expanded_caption_container).visibility =
                            View.VISIBLE
                        this.visibility = View.GONE
                    }
                }
            }
            findViewById<TextView>(R.id.expanded_caption).apply {
                text = it
                // Tapping the expanded text collapses it back to the short caption.
                setOnClickListener {
                    this@ImageZoomActivity.findViewById<TextView>(R.id.caption).visibility = View.VISIBLE
                    this@ImageZoomActivity.findViewById<ScrollView>(R.id.expanded_caption_container).visibility = View.GONE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so the bars are hidden again after the app was
        // left.
        @Suppress("deprecation")
        enterImmersiveMode()
    }

    override fun onPause() {
        super.onPause()

        // Prevents a queued hide from firing while the screen is not in front.
        mainHandler.removeCallbacks(hideUiRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /** Closes the viewer, running the shared-element transition back to the small image. */
    private fun closeImage() {
        supportFinishAfterTransition()
    }

    @SuppressLint("InlinedApi")
    private fun enterImmersiveMode() {
        // The LAYOUT_ flags lay content out behind the bars so showing or hiding them does not
        // resize the image; HIDE_NAVIGATION and FULLSCREEN hide the bars themselves.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
