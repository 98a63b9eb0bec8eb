/*
 * Opens one shared SQLite database with three tables: micro-app key/value data, queued offline
 * messages and the image cache index. getInstance creates the helper once with the application
 * context. The tables are created on first open, and any version upgrade drops and recreates all
 * of them, losing their rows.
 */
package com.prilavik.one.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.prilavik.one.PrilavikOne

/**
 * The app's local database: data the micro-apps keep, the outbox of messages stored while offline,
 * and the index of cached images.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The composite primary key allows one value per key within each app. Inserting the same
        // app_id and key again conflicts instead of adding a second row.
        db.execSQL("CREATE TABLE $TABLE_DATA (app_id TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (app_id, key))")
        db.execSQL("CREATE TABLE $TABLE_OFFLINE (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, path TEXT NOT NULL, body TEXT NOT NULL, created INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_IMAGES (url TEXT PRIMARY KEY, file TEXT NOT NULL, stored INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in listOf(TABLE_DATA, TABLE_OFFLINE, TABLE_IMAGES)) db.execSQL("DROP TABLE IF EXISTS $table")
        onCreate(db)
    }

    /** Deletes every row of [table]. */
    fun clear(table: String) {
        writableDatabase.delete(table, null, null)
    }

    /** Deletes every row of every table. May throw SQLiteException. */
    fun clearAll() {
        writableDatabase.run {
            // Runs in one transaction, so either all three tables are emptied or, when a delete
            // throws, none is.
            beginTransaction()
            try {
                for (table in listOf(TABLE_DATA, TABLE_OFFLINE, TABLE_IMAGES)) delete(table, null, null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    companion object {
        private const val NAME = "prilavik.db"
        private const val VERSION = 1

        /** Values the micro-apps keep: app_id, key, value. */
        const val TABLE_DATA = "app_data"

        /** Messages stored while offline, sent later: app_id, path, body (JSON), created (ms). */
        const val TABLE_OFFLINE = "offline_messages"

        /** Images kept on disk: url, file, stored (ms). */
        const val TABLE_IMAGES = "image_cache"

        @Volatile
        private var instance: AppDatabase? = null

        /** The database of the running app, opened on first use. */
        @JvmStatic
        fun getInstance(): AppDatabase =
            instance ?: synchronized(this) {
                // The second null test inside synchronized stops two threads that both saw null
                // from opening two helpers. @Volatile makes the stored instance visible to other
                // threads.
                instance ?: AppDatabase(PrilavikOne.instance).also { instance = it }
            }
    }
}
