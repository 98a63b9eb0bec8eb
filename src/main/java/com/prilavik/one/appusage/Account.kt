/*
 * An account of id and name, with a parser from the server's JSON that rejects entries without a
 * usable id.
 */
package com.prilavik.one.appusage

import org.json.JSONObject

/**
 * A company account (channel) the signed-in user belongs to. The main screen shows one card
 * stream page per account: the cards of that channel.
 *
 * @property id the channel id of the account
 * @property name the account's display name
 */
data class Account(val id: Long, val name: String) {

    companion object {
        /**
         * Reads an account from the server's `{Id, Name}` form; null when it has no id.
         */
        fun fromJson(json: JSONObject): Account? {
            val id = json.optLong("Id", -1L)
            // A missing, non-numeric or negative Id gives null, while 0 is kept; a missing Name
            // becomes an empty string.
            if (id < 0) return null
            return Account(id, json.optString("Name"))
        }
    }
}
