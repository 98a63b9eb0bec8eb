package com.prilavik.one.core.media.picker

/**
 * A host of fields that can size a field to the room it has left.
 */
interface WebControlBase {
    /** Pixels to take off the room a full-screen field gets; -1 for none. */
    val defaultOffset: Int
}
