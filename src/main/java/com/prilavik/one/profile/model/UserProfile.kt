/*
 * Reads a user profile from the server's JSON. parse insists on a non-null Id and maps JobTitle
 * and Department to the two subtitles. It keeps EnableChat null when the key is missing or JSON
 * null, so unknown stays apart from false.
 */
package com.prilavik.one.profile.model

import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * A user's profile, as GET `users/profile/{id}` answers it.
 */
class UserProfile(
    val id: Long,
    name: String?,
    description: String?,
    banner: String?,
    image: String?,
    val subtitleFirst: String?,
    val subtitleSecond: String?,
    val enableChat: Boolean?,
    val contactEmail: String?,
    val phone: String?
) : ProfileModel(name, description, banner, image) {

    companion object {
        /**
         * Reads a user profile from [json]; throws IllegalArgumentException when it has no `Id`.
         */
        fun parse(json: JSONObject): ProfileModel {
            // A missing or JSON-null Id fails here. Past this check optLong would give 0 for
            // either case, so neither case yields a profile with id 0.
            require(json.has("Id") && !json.isNull("Id")) { "User profile without Id" }
            return UserProfile(
                id = json.optLong("Id"),
                name = json.optStringOrNull("Name"),
                description = json.optStringOrNull("Description"),
                banner = json.optStringOrNull("BannerUrl"),
                image = json.optStringOrNull("ImageUrl"),
                subtitleFirst = json.optStringOrNull("JobTitle"),
                subtitleSecond = json.optStringOrNull("Department"),
                enableChat = if (json.isNull("EnableChat")) null else json.optBoolean("EnableChat"),
                contactEmail = json.optStringOrNull("ContactEmail"),
                phone = json.optStringOrNull("Phone")
            )
        }
    }
}
