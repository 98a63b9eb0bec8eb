/*
 * Turns the server's settings definition and the raw own profile into one setting per profile key.
 * fromJson walks the definition's keys and skips any key whose value is not an object. Each
 * setting takes its current value from the profile under the same key.
 */
package com.prilavik.one.profile.model

import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * One editable field of the own profile: how the server defines it (GET
 * `users/profile/settings`) and its current [value] in the own profile.
 */
class ProfileSetting(
    val visible: Boolean,
    val enabled: Boolean,
    val order: Int?,
    val multiline: Boolean,
    val defaultValue: String?,
    val value: String?
) {

    companion object {
        /**
         * Merges the settings definition (profile key → `{Visible, Enabled, Order, Multiline,
         * DefaultValue}`) with the own raw [profile], whose value under the same key becomes the
         * setting's value. The map is keyed by profile key.
         */
        fun fromJson(settings: JSONObject, profile: JSONObject): Map<String, ProfileSetting> {
            // LinkedHashMap keeps the keys in the order the definition's iterator gave them.
            // Callers that sort use order, which is null when Order is missing or JSON null.
            val result = LinkedHashMap<String, ProfileSetting>()
            for (key in settings.keys()) {
                val definition = settings.optJSONObject(key) ?: continue
                result[key] = ProfileSetting(
                    visible = definition.optBoolean("Visible"),
                    enabled = definition.optBoolean("Enabled"),
                    order = if (definition.isNull("Order")) null else definition.optInt("Order"),
                    multiline = definition.optBoolean("Multiline"),
                    defaultValue = definition.optStringOrNull("DefaultValue"),
                    value = profile.optStringOrNull(key)
                )
            }
            return result
        }
    }
}
