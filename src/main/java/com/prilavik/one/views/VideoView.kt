/*
 * Shows a thumbnail with a centred play mark inside a frame; tapping either one plays the video. A
 * tap swaps the frame's contents for a platform VideoView that streams the resolved address with a
 * MediaController. render builds the views, and bindData loads the thumbnail. play relies on
 * render having run, because it uses frame and thumbnail.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import com.prilavik.one.actions2.Video
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.LanguageProvider

/**
 * A video field: the video's thumbnail with a play mark; a tap plays the video in place, with
 * playback controls.
 */
@SuppressLint("ViewConstructor")
class VideoView(
    context: Context,
    video: Video,
    cloudApplication: CloudApplication,
    valueSource: ActionDescriptor?
) : ControlView<Video>(context, cloudApplication, video, valueSource) {

    private lateinit var frame: FrameLayout
    private lateinit var thumbnail: ImageView

    override fun render() {
        frame = FrameLayout(context)
        thumbnail = ImageView(context).apply {
            adjustViewBounds = true
            // Gives the frame a height before the image loads, so the play mark has a place to
            // sit.
            minimumHeight = ImageUtils.dpToPx(MIN_HEIGHT_DP)
            setOnClickListener { play() }
        }
        frame.addView(thumbnail, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        frame.addView(ImageView(context).apply {
            setImageResource(android.R.drawable.ic_media_play)
            setOnClickListener { play() }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        // When the thumbnail address resolves to null, nothing is loaded and the thumbnail stays
        // empty.
        viewModel.resolve(oneControl.thumbnailUrl)
            ?.let { LanguageProvider.normalizeUrl(it) }
            ?.let { ImageLoader.loadImage(this, it, thumbnail) }
    }

    private fun play() {
        // When the video address does not resolve, the tap does nothing and the thumbnail stays.
        val url = viewModel.resolve(oneControl.url)?.let { LanguageProvider.normalizeUrl(it) } ?: return
        val player = android.widget.VideoView(context)
        player.setMediaController(MediaController(context).apply { setAnchorView(player) })
        player.setVideoURI(Uri.parse(url))
        // Removes the thumbnail and the play mark, so the player is the frame's only child and
        // play cannot be tapped again.
        frame.removeAllViews()
        // The player keeps the thumbnail's current height, but never less than 160 dp. A thumbnail
        // that has not been laid out, with height 0, gives 160 dp.
        frame.addView(player, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thumbnail.height.coerceAtLeast(ImageUtils.dpToPx(MIN_HEIGHT_DP))))
        player.start()
    }

    private companion object {
        const val MIN_HEIGHT_DP = 160
    }
}
