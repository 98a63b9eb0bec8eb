package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.model.ChatActor2

/** Called when a selectable row of [ActorConversationAdapter] is tapped. */
fun interface ActorSelectedListener {
    fun onActorSelected(actor: ChatActor2)
}
