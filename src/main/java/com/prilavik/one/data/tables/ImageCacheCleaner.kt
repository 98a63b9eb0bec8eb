/*
 * clear empties the image table and Glide's memory cache at once, then returns while an IO
 * coroutine clears the disk cache, so files may remain briefly after clear returns.
 */
package com.prilavik.one.data.tables

import com.prilavik.one.PrilavikOne
import com.prilavik.one.imagetools.GlideApp
import com.prilavik.one.storage.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Wipes the image cache: the image index, Glide's memory cache and, in the background, Glide's
 * disk cache.
 */
class ImageCacheCleaner {

    /** Clears the image caches; call on the main thread. May throw SQLiteException. */
    fun clear() {
        AppDatabase.getInstance().clear(AppDatabase.TABLE_IMAGES)
        val glide = GlideApp.get(PrilavikOne.instance)
        // Glide requires clearMemory to run on the main thread.
        glide.clearMemory()
        // Glide clears its disk cache only off the main thread.
        GlobalScope.launch(Dispatchers.IO) { glide.clearDiskCache() }
    }
}
