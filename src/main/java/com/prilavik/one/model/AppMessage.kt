/*
 * Writes a server call into a local SQLite outbox table as one row holding the app id, the method
 * path, the JSON body and the creation time. The database helper is a private object, so it is
 * created and opened on the first store. The table is built in onCreate only when the database
 * file does not yet exist.
 */
package com.prilavik.one.model

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.prilavik.one.PrilavikOne

/**
 * A server call kept in the local outbox, to be sent later: the app it belongs to, the server
 * method (a path such as "execute/method") and the JSON body.
 */
class AppMessage {

    /**
     * Stores the call in the outbox.
     * @throws android.database.SQLException when the row cannot be written.
     */
    fun store(appId: String?, method: String, json: String) {
        // The app id may be null, since its column has no NOT NULL constraint, unlike the method,
        // body and created columns.
        val values = ContentValues().apply {
            put(COLUMN_APP_ID, appId)
            put(COLUMN_METHOD, method)
            put(COLUMN_BODY, json)
            // The creation time is in milliseconds since the epoch.
            put(COLUMN_CREATED, System.currentTimeMillis())
        }
        // insertOrThrow reports a failed write as an exception, not as a -1 row id.
        Outbox.writableDatabase.insertOrThrow(TABLE, null, values)
    }

    /**
     * The outbox database: one row per stored call, oldest first by id.
     */
    private object Outbox : SQLiteOpenHelper(PrilavikOne.instance, "com.prilavik.one.outbox.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_APP_ID TEXT, " +
                    "$COLUMN_METHOD TEXT NOT NULL, $COLUMN_BODY TEXT NOT NULL, $COLUMN_CREATED INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private companion object {
        /**
         * These names are shared by store and by the CREATE TABLE statement, so a rename applies
         * to both.
         */
        const val TABLE = "messages"
        const val COLUMN_APP_ID = "app_id"
        const val COLUMN_METHOD = "method"
        const val COLUMN_BODY = "body"
        const val COLUMN_CREATED = "created"
    }
}
