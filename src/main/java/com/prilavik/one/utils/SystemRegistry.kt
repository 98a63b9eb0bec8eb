package com.prilavik.one.utils

import com.prilavik.one.data.BackendSystem

/**
 * The backend systems the server last listed for the user (see PreferencesViewModel), so that
 * code working with a system id can find the system.
 */
object SystemRegistry {

    /** The known systems; empty until the list has been loaded. */
    @Volatile
    var systems: List<BackendSystem> = emptyList()
}
