/*
 * Two constants; as an enum the type is Serializable with no further code.
 */
package com.prilavik.one.profile.model

/**
 * The kind of profile a screen shows: a person or a channel. Passed in Intents and Bundles as a
 * Serializable.
 */
enum class ProfileType {
    USER,
    CHANNEL
}
