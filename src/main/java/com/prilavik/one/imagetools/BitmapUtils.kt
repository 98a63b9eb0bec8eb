/*
 * Passes an image through one private file: saveBitmapToTemp writes the bitmap as full-quality
 * JPEG and returns its path, and loadBitmap decodes that path and deletes the file. Each save
 * overwrites the same file, so each save must be loaded before the next.
 */
package com.prilavik.one.imagetools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.prilavik.one.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

fun Bitmap.saveBitmapToTemp(context: Context): String? {
    val directory = context.getDir("image_transport", Context.MODE_PRIVATE)
    val mypath = File(directory, "temp_img")

    try {
        FileOutputStream(mypath).use { fos ->
            // Use the compress method on the BitMap object to write image to the OutputStream
            this.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: IOException) {
        Logger.error("There was an error accessing the temp file.")
        return null
    }

    return mypath.toString()
}

fun loadBitmap(filePath: String): Bitmap? = try {
    // The file is deleted even when decoding fails and returns null.
    BitmapFactory.decodeFile(filePath).also {
        // Delete the file after loading.
        File(filePath).delete()
    }
} catch (e: IOException) {
    Logger.error("There was an error loading the file from: $filePath")
    null
}
