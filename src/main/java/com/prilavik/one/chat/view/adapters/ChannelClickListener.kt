/*
 * A single-method callback that hands the tapped channel to its handler.
 */
package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.model.ChatChannel

/** Called when a row of [ChannelListAdapter] is tapped. */
fun interface ChannelClickListener {
    fun onChannelClick(channel: ChatChannel)
}
