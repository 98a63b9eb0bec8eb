/*
 * Builds a channel profile from the server's JSON answer. map requires a Name, reads the header
 * fields and reads the two flags. A flag stays null when its key is missing or JSON null, so
 * "unknown" stays apart from false.
 */
package com.prilavik.one.profile.model

import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * A channel's profile, as GET `channels/{id}` answers it, with the signed-in user's subscription.
 * A [mandatory] channel cannot be unsubscribed.
 */
class ChannelProfile(
    name: String?,
    description: String?,
    banner: String?,
    image: String?,
    val subscribed: Boolean?,
    val mandatory: Boolean?
) : ProfileModel(name, description, banner, image) {

    companion object {
        /**
         * Reads a channel profile from [json]; throws IllegalArgumentException when it has no
         * `Name`.
         */
        fun map(json: JSONObject): ProfileModel {
            // A missing or JSON-null Name fails here, before any object is built, so callers of
            // map must be ready for IllegalArgumentException.
            val name = requireNotNull(json.optStringOrNull("Name")) { "Channel profile without Name" }
            return ChannelProfile(
                name = name,
                description = json.optStringOrNull("Description"),
                banner = json.optStringOrNull("BannerUrl"),
                image = json.optStringOrNull("ImageUrl"),
                subscribed = if (json.isNull("Subscribed")) null else json.optBoolean("Subscribed"),
                mandatory = if (json.isNull("Mandatory")) null else json.optBoolean("Mandatory")
            )
        }
    }
}
