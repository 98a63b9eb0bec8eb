/*
 * Deletes cached files on disk. clear removes the appcache folder and the contents of the
 * image_transport directory. purge removes one app's subfolder or the whole appcache folder.
 */
package com.prilavik.one.utils

import android.content.Context
import com.prilavik.one.PrilavikOne
import java.io.File

/**
 * The app's data cache, separate from Glide's image cache: one folder per micro-app under the
 * cache directory, plus the folder of temporary images passed between screens.
 */
object CacheManager {

    private val root: File
        get() = File(PrilavikOne.instance.cacheDir, "appcache")

    /** Deletes the whole data cache and the temporary images. */
    fun clear() {
        root.deleteRecursively()
        // getDir creates the directory when it is missing, and only its contents are removed.
        // listFiles gives null on an I/O error, which is skipped.
        PrilavikOne.instance.getDir("image_transport", Context.MODE_PRIVATE).listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Drops the cached data of the micro-app [appId]; with [all] (or without an id) the data of
     * every app goes.
     */
    fun purge(appId: String?, all: Boolean) {
        if (all || appId == null) root.deleteRecursively() else File(root, appId).deleteRecursively()
    }
}
