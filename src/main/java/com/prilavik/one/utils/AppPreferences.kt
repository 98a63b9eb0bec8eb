package com.prilavik.one.utils

import android.content.Context
import android.content.SharedPreferences
import com.prilavik.one.PrilavikOne

/**
 * The app's SharedPreferences file. The object is itself the SharedPreferences, opened on first
 * use through the application context.
 */
object AppPreferences : SharedPreferences by PrilavikOne.instance.getSharedPreferences(
    "com.prilavik.one.PREFERENCES", Context.MODE_PRIVATE
)
