package com.prilavik.one.data.tables

import com.prilavik.one.storage.database.AppDatabase

/**
 * Wipes the outbox of messages stored while offline.
 */
class OfflineTableCleaner {

    /** Deletes every stored offline message. May throw SQLiteException. */
    fun clear() = AppDatabase.getInstance().clear(AppDatabase.TABLE_OFFLINE)
}
