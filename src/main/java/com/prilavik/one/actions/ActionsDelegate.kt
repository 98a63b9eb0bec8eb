package com.prilavik.one.actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.actions2.EmailControl
import com.prilavik.one.actions2.LinkAction
import com.prilavik.one.model.actions.OpenAppAction
import com.prilavik.one.model.actions.OpenCardAction
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.helpers.launch
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.utils.CardScreen
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each execute method returns true when its action was carried out, and false when it could not
 * be.
 */
class ActionsDelegate {

    private suspend fun executeEmailAction( context: Context, descriptor: ActionDescriptor, control: EmailControl ) : Boolean {

        val to = descriptor.resolve( control.to )
        val subject = descriptor.resolve( control.subject )
        val body = descriptor.resolve( control.body )

        var urlString = "mailto:?subject=$subject&body=$body"
        // The recipient is appended only when it resolves, so a mailto with no recipient still
        // opens the composer.
        if (to != null) {
            urlString += "&to=$to"
        }

        val uriString = Uri.parse(urlString)

        val emailIntent = Intent(Intent.ACTION_VIEW).apply { data = uriString }
        // A null result means no installed app handles the mailto URI, and startActivity would
        // otherwise throw ActivityNotFoundException.
        if (emailIntent.resolveActivity(context.packageManager) != null)
        {
            context.startActivity(emailIntent)
            return true
        }
        else
        {
            // This is a suspend function that may run off the main thread, so the toast is posted
            // on Main.
            withContext( Dispatchers.Main ) {
                ToastUtils.show(context, R.string.toast_no_app_for_email)
            }
            return false
        }
    }

    private suspend fun executeGoBackAction( result: ActionResult) : Boolean {
        result.addEntry( 658 )
        return true
    }

    private suspend fun executeGoToDetailAction( result: ActionResult ) : Boolean {
        result.addEntry( 750 )
        return true
    }

    private suspend fun executeLinkAction( descriptor: ActionDescriptor, link: LinkAction, context: Context) : Boolean {
        val url = descriptor.resolve( link.url )
        if (url != null)
        {
            val finalUrl = LanguageProvider.applyLanguage(url, link.proxied)
            if (finalUrl.isNotBlank())
            {
                // launch is an Activity extension, so with any other Context the link is not
                // opened and the action reports false.
                return if (context is Activity) {
                    context.launch(Uri.parse(finalUrl))
                } else {
                    false
                }
            }
        }
        return false
    }

    private suspend fun executeOpenAppAction(context: Context, action: OpenAppAction) : Boolean {
        val intent = Intent(context, MicroAppActivity::class.java )
        intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_ID", action.appId)
        intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION", action.version)
        // A missing category is sent as -1.
        val categoryId = action.categoryId?.toInt() ?: -1
        intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID", categoryId )
        context.startActivity(intent)

        return true
    }

    private suspend fun executeOpenCardAction(
        descriptor: ActionDescriptor,
        action: OpenCardAction,
        context: Context
    ): Boolean
    {
        // An id that does not resolve or is not numeric counts as a card no longer available.
        val cardId = descriptor.resolve( action.cardId )?.toIntOrNull()
        // A missing card type falls back to fromId(0).
        val cardType = CardScreen.fromId( action.cardType?.toInt() ?: 0 )

        if (cardId == null)
        {
            withContext(Dispatchers.Main) {
                ToastUtils.show(context, R.string.toast_card_not_available_anymore)
            }
            return false
        }

        // Only DetailsScreen opens CardDetailActivity, and every other screen type opens
        // PushActivity.
        val activityToOpen = when (cardType  ) {
            CardScreen.DetailsScreen -> CardDetailActivity::class.java
            else -> PushActivity::class.java
        }

        val intent = Intent(context, activityToOpen)

        // a random action keeps each intent distinct
        intent.action = cardId.toString() + Math.random()

        intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", descriptor.cardDefinitionId)
        intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId )
        context.startActivity(intent)

        return true
    }
}
