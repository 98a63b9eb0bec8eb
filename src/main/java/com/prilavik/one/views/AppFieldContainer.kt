package com.prilavik.one.views

import android.graphics.Bitmap

/**
 * An activity that hosts the fields of a card screen. By default it binds a field's data at
 * once, sizes full-screen fields to [getContentHeight], and cannot pick pictures.
 */
interface AppFieldContainer : WebControlView {

    /** The height left for the fields of the screen, in pixels. */
    fun getContentHeight(): Int

    override val defaultHeight: Int
        get() = getContentHeight()

    override fun bindControl(control: ControlView<*>) = control.bindData()

    /** Ignores the request: a host that cannot pick pictures never calls [callback]. */
    override fun requestBitmap(request: ImageRequest, callback: (Bitmap) -> Unit) {}
}
