/*
 * A mixin for activities and fragments that have a coroutine scope. choosePicture opens a chooser
 * for gallery content, plus the camera when a camera app exists, under a fixed request code. The
 * implementer forwards onActivityResult to handleActivityResult. For the picker's code, that
 * method reads the URI or thumbnail and calls onPictureSelected on the main thread.
 */
package com.prilavik.one.common.media.picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.prilavik.one.imagetools.ImageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Results carrying any other request code are left to the implementer.
 */
private const val REQUEST_PICK_PICTURE = 4711

/** The longest side, in pixels, of a picture read from the gallery. */
private const val PICTURE_SIZE = 1024

/**
 * Lets the user pick a picture from the gallery or take one with the camera. The implementer
 * starts the choice with [choosePicture], passes its activity results to [handleActivityResult],
 * and receives the picture in [onPictureSelected].
 */
interface PicturePicker : CoroutineScope {

    /** Receives the picked picture on the main thread; null when it could not be read. */
    fun onPictureSelected(bitmap: Bitmap?)

    /**
     * Offers the gallery and, when a camera app exists, the camera, under [title]. A Fragment
     * starts the choice itself, so that the result comes back to its onActivityResult.
     */
    fun choosePicture(activity: FragmentActivity?, title: String) {
        // Without an activity nothing is started and no callback ever runs.
        activity ?: return
        val gallery = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        val chooser = Intent.createChooser(gallery, title)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera is offered only when some app handles the capture intent; otherwise the
        // chooser lists only gallery sources.
        if (camera.resolveActivity(activity.packageManager) != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }
        (this as? Fragment)?.startActivityForResult(chooser, REQUEST_PICK_PICTURE)
            ?: activity.startActivityForResult(chooser, REQUEST_PICK_PICTURE)
    }

    /**
     * Reads the picture from the result of [choosePicture]: a gallery item is decoded scaled down,
     * a camera shot arrives as its thumbnail. Returns false when the result is not the picker's.
     */
    fun handleActivityResult(activity: FragmentActivity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_PICK_PICTURE) return false
        // A cancelled pick, or one without data, still counts as the picker's result (true), but
        // onPictureSelected is not called.
        if (resultCode != Activity.RESULT_OK || activity == null || data == null) return true

        val uri = data.data
        // A camera shot taken without an output URI comes back as a small bitmap in the "data"
        // extra.
        val thumbnail = data.extras?.get("data") as? Bitmap
        // A URI takes precedence over the thumbnail. ImageUtils decodes it scaled to PICTURE_SIZE,
        // and the result may be null.
        launch(Dispatchers.Main) {
            onPictureSelected(
                if (uri != null) ImageUtils.getScaledPhotoFromUri(activity, uri, PICTURE_SIZE) else thumbnail
            )
        }
        return true
    }
}
