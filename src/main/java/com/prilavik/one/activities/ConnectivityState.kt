package com.prilavik.one.activities

/**
 * Whether the app can reach the server, and if not, why.
 */
enum class ConnectivityState {
    /** Connected, and offline mode is off. */
    ONLINE,

    /** The user turned on offline mode. */
    OFFLINE_MODE,

    /** The device has no network connection. */
    NO_NETWORK
}
