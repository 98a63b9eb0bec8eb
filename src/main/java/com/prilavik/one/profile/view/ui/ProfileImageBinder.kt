/*
 * Chooses what each image view shows. With a URL it loads through ImageLoader with a locally built
 * fallback, without one it sets the fallback directly, and with neither it leaves the view
 * untouched.
 */
package com.prilavik.one.profile.view.ui

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.utils.DateFormats.hasText as hasContent

/**
 * Draws a profile's banner and picture, with their fallbacks while no image is loaded.
 */
object ProfileImageBinder {
    fun bindBanner(fragment: Fragment, banner: ImageView, imageUrl: String?, fallback: Int?) {
        // fallback is a color value wrapped as a ColorDrawable. With no URL and no color, the
        // banner keeps whatever it already showed.
        val fallbackDrawable = fallback?.let { ColorDrawable(it) }
        if (imageUrl == null) {
            if (fallbackDrawable != null) banner.setImageDrawable(fallbackDrawable)
            return
        }

        ImageLoader.loadImage(fragment, imageUrl, banner, fallbackDrawable = fallbackDrawable)
    }

    fun bindProfileImage(
        fragment: Fragment,
        profile: ImageView, imageUrl: String?, name: String?, type: ProfileType
    ) {
        // Returns without touching the view when the fragment is not attached to an activity.
        val activity = fragment.activity ?: return
        val resources = activity.resources ?: return
        val defaultDrawable = when (type) {
            ProfileType.USER -> {
                if (name != null) {
                    // The name is split on runs of whitespace, pieces failing hasContent are
                    // dropped, and only the first character of each of the first two pieces is
                    // kept, so "Ada  Lovelace King" becomes "AL". An empty name yields empty text,
                    // drawn into a square bitmap of the expanded picture size.
                    val pictureSize = resources.getDimensionPixelOffset(R.dimen.profile_picture_size_expanded)

                    // Initials of the first two words of the name
                    val initial =
                        if (name.isEmpty()) name
                        else name.split(Regex("\\s+")).asSequence()
                            .mapIndexedNotNull { index, s ->
                                if (index < 2) s else null
                            }.mapNotNull { s ->
                                if (hasContent(s)) {
                                    s[0]
                                } else null
                            }.joinToString("")
                    val bitmap =
                        ImageUtils.createTextBitmap(initial, ImageUtils.Size(pictureSize, pictureSize))
                    BitmapDrawable(resources, bitmap)
                } else null
            }
            // Channels use the bundled drawable whatever their name.
            ProfileType.CHANNEL -> ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_channel_fallback_with_background,
                null
            )
        }

        // The fallback goes to the loader and the loaded image is circle-cropped. A user with a
        // null name has no fallback, so without a URL the view is left unchanged.
        if (imageUrl != null) {
            ImageLoader.loadImage(fragment, imageUrl, profile, fallbackDrawable = defaultDrawable, circleCrop = true)
        } else if (defaultDrawable != null) {
            profile.setImageDrawable(defaultDrawable)
        }
    }
}
