package com.prilavik.one.data.tables

import com.prilavik.one.storage.database.AppDatabase

/**
 * Wipes the data the micro-apps keep in the local database.
 */
class DataTableCleaner {

    /** Deletes every row of the data table. May throw SQLiteException. */
    fun clear() = AppDatabase.getInstance().clear(AppDatabase.TABLE_DATA)
}
