package com.prilavik.one.text

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

/**
 * The movement method of text views with clickable links.
 */
object LinkMovement {

    /** The shared method that follows the text's link spans when tapped. */
    fun getInstance(): MovementMethod = LinkMovementMethod.getInstance()
}
