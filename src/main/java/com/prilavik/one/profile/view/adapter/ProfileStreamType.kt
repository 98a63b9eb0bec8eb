/*
 * Page keys for the profile pager, where the ordinal is the page position.
 */
package com.prilavik.one.profile.view.adapter

enum class ProfileStreamType {
    MY_CARDS,
    MY_BOOKMARKS
}
