package com.prilavik.one.utils

import android.os.Parcel

/**
 * Booleans in a Parcel, written as an int (1 or 0) so they read back on every API level.
 */
object ParcelUtils {

    /** Reads a boolean written by [writeBoolean]. */
    fun readBoolean(p: Parcel): Boolean = p.readInt() != 0

    /** Writes [v] as 1 or 0. */
    fun writeBoolean(p: Parcel, v: Boolean) = p.writeInt(if (v) 1 else 0)
}
