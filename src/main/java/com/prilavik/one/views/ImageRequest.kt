package com.prilavik.one.views

/**
 * A request to the field host for a picture, which the user picks from the gallery or the camera.
 *
 * @property maxSize the longest side the picture may have, in pixels
 */
class ImageRequest(val maxSize: Int = 1024)
