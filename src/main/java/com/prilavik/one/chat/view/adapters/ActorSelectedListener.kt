/*
 * A single-method callback, so a lambda or method reference can implement it.
 */
package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.model.ChatActorItem

/** Called when a selectable row of [ActorConversationAdapter] is tapped. */
fun interface ActorSelectedListener {
    fun onActorSelected(actor: ChatActorItem)
}
