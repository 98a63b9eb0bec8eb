package com.prilavik.one.profile.model

/**
 * What every profile shows in its header: the name, an HTML description, and the URLs of the
 * banner and the picture. [UserProfile] is a user's profile, [ChannelProfile] a channel's.
 */
abstract class ProfileModel(
    val name: String?,
    val description: String?,
    val banner: String?,
    val image: String?
)
