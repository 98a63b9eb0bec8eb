/*
 * Loads images from a URL with Glide, either straight into an ImageView or as a Drawable returned
 * to a suspending caller. Each entry point creates a request from an Activity, Fragment, View or
 * the app instance and picks the disk cache strategy from AuthPreferences.diskCacheEnabled. It
 * then passes the request through applyOptions, which adds placeholders, size, error handling,
 * circle crop, cache skipping, animation, downsampling and a listener. The ImageView variants
 * finish with into(target), while the suspend variants call submit() and wait on the future on the
 * IO dispatcher, returning null on any exception. The onLoaded callback is always reported through
 * DrawableRequestListener.
 */
package com.prilavik.one.imagetools

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ImageLoader {

    /**
     * Runtime simple name of this object's class, passed as the tag to every Logger.d call below.
     */
    private val TAG = javaClass.simpleName

    fun loadImage(
        activity: Activity,
        url: String,
        target: ImageView,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null,
        circleCrop: Boolean = false,
        fallbackDrawable: Drawable? = null
    ) {
        // The request is bound to the activity's lifecycle, so Glide pauses or clears it along
        // with that activity.
        val request = GlideApp.with(activity).load(url)
        // Only an explicit true from diskCacheEnabled gives AUTOMATIC; false or null both turn
        // disk caching off. into(target) starts the load asynchronously and returns at once.
        applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded,
            circleCrop = circleCrop,
            fallbackDrawable = fallbackDrawable
        ).into(target)
    }

    /**
     * Same flow as the Activity variant, but the request follows the fragment's lifecycle.
     */
    fun loadImage(
        fragment: Fragment,
        url: String,
        target: ImageView,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null,
        circleCrop: Boolean = false,
        fallbackDrawable: Drawable? = null
    ) {
        val request = GlideApp.with(fragment).load(url)
        applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded,
            circleCrop = circleCrop,
            fallbackDrawable = fallbackDrawable
        ).into(target)
    }

    /**
     * The annotations let Java callers write ImageLoader.loadImage(...) without the instance and
     * omit trailing arguments, because an overload is generated for each trailing default.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(
        view: View,
        url: String,
        target: ImageView,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null,
        circleCrop: Boolean = false,
        fallbackDrawable: Drawable? = null
    ) {
        val request = GlideApp.with(view).load(url)
        applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded,
            circleCrop = circleCrop,
            fallbackDrawable = fallbackDrawable
        ).into(target)
    }

    /**
     * Suspending variant with no ImageView. It has no circleCrop or fallbackDrawable parameters,
     * so applyOptions leaves both off.
     */
    suspend fun loadImage(
        activity: Activity,
        url: String,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null
    ): Drawable? {
        val request = GlideApp.with(activity).load(url)
        // submit() starts the load with no view target and returns a future; the image keeps its
        // source size unless width and height are both given.
        val result = applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded
        ).submit()

        // result.get() blocks until the load finishes, so the wait runs on the IO dispatcher
        // rather than the caller's thread. Any exception, including a failed load, is logged and
        // turned into null.
        return withContext(Dispatchers.IO) {
            try {
                result.get()
            } catch (e: Exception) {
                Logger.d("There was an error while receiving an image.", e, TAG)
                null
            }
        }.also { if (it is GifDrawable) {
            // No ImageView drives the animation here, so a returned GIF is set to loop forever and
            // started before the caller gets it.
            it.setLoopCount(GifDrawable.LOOP_FOREVER)
            it.start()
        }}
    }

    /**
     * Same as the Activity suspend variant, with the request tied to the fragment's lifecycle.
     */
    suspend fun loadImage(
        fragment: Fragment,
        url: String,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null
    ): Drawable? {
        val request = GlideApp.with(fragment).load(url)
        val result = applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded
        ).submit()

        return withContext(Dispatchers.IO) {
            try {
                result.get()
            } catch (e: Exception) {
                Logger.d("There was an error while receiving an image.", e, TAG)
                null
            }
        }.also { if (it is GifDrawable) {
            it.setLoopCount(GifDrawable.LOOP_FOREVER)
            it.start()
        }}
    }

    /**
     * Same as the Activity suspend variant, with the request tied to the view.
     */
    suspend fun loadImage(
        view: View,
        url: String,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null
    ): Drawable? {
        val request = GlideApp.with(view).load(url)
        val result = applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded
        ).submit()

        return withContext(Dispatchers.IO) {
            try {
                result.get()
            } catch (e: Exception) {
                Logger.d("There was an error while receiving an image.", e, TAG)
                null
            }
        }.also { if (it is GifDrawable) {
            it.setLoopCount(GifDrawable.LOOP_FOREVER)
            it.start()
        }}
    }

    /**
     * Uses the application instance, so the load is tied to no screen. This is the only variant
     * that exposes forceNetworkFetch.
     */
    suspend fun loadImage(
        url: String,
        @DrawableRes placeholderRes: Int? = null,
        width: Int? = null,
        height: Int? = null,
        placeholderDrawable: Drawable? = null,
        dontAnimate: Boolean = false,
        crop: Boolean = true,
        onLoaded: ((Boolean) -> Unit)? = null,
        forceNetworkFetch: Boolean = false
    ): Drawable? {
        val request = GlideApp.with(PrilavikOne.instance).load(url)
        // forceNetworkFetch is applied inside applyOptions after the strategy chosen here, so when
        // it is true it replaces AUTOMATIC with NONE.
        val result = applyOptions(
            request = if (AuthPreferences.diskCacheEnabled.get() == true) request.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) else request.diskCacheStrategy(DiskCacheStrategy.NONE),
            placeholderRes = placeholderRes,
            width = width,
            height = height,
            placeholderDrawable = placeholderDrawable,
            dontAnimate = dontAnimate,
            crop = crop,
            onLoaded = onLoaded,
            forceNetworkFetch = forceNetworkFetch
        ).submit()

        return withContext(Dispatchers.IO) {
            try {
                result.get()
            } catch (e: Exception) {
                Logger.d("There was an error while receiving an image.", e, TAG)
                null
            }
        }.also { if (it is GifDrawable) {
            it.setLoopCount(GifDrawable.LOOP_FOREVER)
            it.start()
        }}
    }

    /**
     * Changes the given request in place through apply and returns that same request, so the
     * callers' chains continue on it.
     */
    private fun applyOptions(
        request: GlideRequest<Drawable>,
        @DrawableRes placeholderRes: Int?,
        width: Int?,
        height: Int?,
        placeholderDrawable: Drawable?,
        dontAnimate: Boolean,
        crop: Boolean,
        onLoaded: ((Boolean) -> Unit)?,
        circleCrop: Boolean = false,
        fallbackDrawable: Drawable? = null,
        forceNetworkFetch: Boolean = false
    ): GlideRequest<Drawable> = request.apply {
        // placeholderDrawable is applied after this, so when both are passed, Glide keeps the
        // drawable rather than the resource id.
        placeholderRes?.let { placeholder(it) }
        // The size is overridden only when both sides are present. For example, width = 200 with
        // height = null leaves the request at its default size.
        if (width != null && height != null) override(width, height)
        placeholderDrawable?.let { placeholder(it) }
        // Shown when the load fails or the URL is null.
        fallbackDrawable?.let {
            error(it)
            fallback(it)
        }
        // Uses Glide's circle-crop transformation.
        if (circleCrop) circleCrop()
        // Skips both caches, so the image is fetched from the server again.
        if (forceNetworkFetch) {
            skipMemoryCache(true)
            diskCacheStrategy(DiskCacheStrategy.NONE)
        }
        // Turns off the transition when the image replaces the placeholder.
        if (dontAnimate) dontAnimate()
        // With crop = false, the image is decoded at its source size instead of being scaled down
        // to the target size; a circle crop, if set, still applies.
        if (!crop) downsample(DownsampleStrategy.NONE)
        // A listener is attached only when onLoaded is given; without it, callers get no success
        // or failure signal.
        onLoaded?.let { listener(DrawableRequestListener(it)) }
    }

    /**
     * Adapts Glide's two listener callbacks into one Boolean: true when a resource is ready, false
     * when the load fails.
     */
    private class DrawableRequestListener(private val callback: (Boolean) -> Unit) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            callback(false)
            // Returning false lets Glide go on with its normal failure handling, such as showing
            // the error drawable on the target.
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            callback(true)
            // Returning false lets Glide still deliver the resource to the target or the submitted
            // future.
            return false
        }
    }
}
