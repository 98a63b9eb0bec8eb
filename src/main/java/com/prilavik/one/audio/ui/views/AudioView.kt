/*
 * Shows one ImageButton that plays and pauses the field's audio through a single MediaPlayer,
 * created on the first tap. That tap resolves the control's URL and prepares the player
 * asynchronously, and later taps pause or resume the same player. bindData redraws the button icon
 * after every tap, when preparation finishes (playback starts then) and when the track completes.
 * Detaching from the window releases and forgets the player, so the next tap after reattaching
 * builds a new one.
 */
package com.prilavik.one.audio.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.ImageButton
import com.prilavik.one.actions2.Audio
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.ControlView
import java.io.IOException

/**
 * An audio field: a play/pause button that streams the field's audio. Playback stops when the
 * view leaves the screen.
 */
@SuppressLint("ViewConstructor")
class AudioView(
    context: Context,
    cloudApplication: CloudApplication,
    audio: Audio,
    valueSource: ActionDescriptor?
) : ControlView<Audio>(context, cloudApplication, audio, valueSource) {

    private lateinit var button: ImageButton
    /**
     * Null until a start succeeds and again after detaching; pause, resume and release all go
     * through this one reference.
     */
    private var player: MediaPlayer? = null

    override fun render() {
        button = ImageButton(context).apply { setOnClickListener { toggle() } }
        addView(button)
    }

    override fun bindData() {
        button.setImageResource(if (player?.isPlaying == true) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun toggle() {
        val current = player
        when {
            // With no player yet, one is built and prepared; playback begins in the prepared
            // listener, not here.
            current == null -> start()
            current.isPlaying -> current.pause()
            else -> current.start()
        }
        bindData()
    }

    private fun start() {
        // If the URL cannot be resolved, the attempt ends without a sound and [player] stays null,
        // so the next tap tries again.
        val url = viewModel.resolve(oneControl.url)?.let { LanguageProvider.normalizeUrl(it) } ?: return
        val newPlayer = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setOnPreparedListener { it.start(); bindData() }
            setOnCompletionListener { bindData() }
        }
        try {
            newPlayer.setDataSource(url)
            newPlayer.prepareAsync()
            // The player is stored only after both calls succeed; an IOException releases the new
            // player and leaves [player] null.
            player = newPlayer
        } catch (e: IOException) {
            newPlayer.release()
        }
    }

    override fun onDetachedFromWindow() {
        player?.release()
        player = null
        super.onDetachedFromWindow()
    }
}
