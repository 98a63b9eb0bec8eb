/*
 * Gives tests a user's hold on the app. It can sign in, open a card screen and wait for its
 * content, find views by their exact text and tap them, and wait for started activities or
 * dialogs. Lookups walk the activity's own decor tree only, so tap and texts do not see text
 * inside dialogs.
 */
package com.prilavik.one.actions

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.dataaccess.checkUnlocked
import com.prilavik.one.cards.view.ui.CardDetailActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The user's side of a card's detail screen, signed in against the stand-in. */
object CardUi {
    val app get() = RuntimeEnvironment.getApplication()

    /** Signs in and loads the account settings, as the start does. */
    fun signIn() {
        TestBackend.signIn()
        // checkUnlocked is a suspend call. Launching it lets await keep running the main looper
        // until the job completes.
        val unlocked = GlobalScope.launch { checkUnlocked(false) }
        TestBackend.await { unlocked.isCompleted }
    }

    /** Opens card [id] as the stream does, signed in. */
    fun open(id: Int): CardDetailActivity {
        signIn()
        val intent = Intent(app, CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", id)
        val a = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
        // Waits until the screen has added content to screen_content.
        TestBackend.await { a.findViewById<ViewGroup>(R.id.screen_content).childCount > 0 }
        return a
    }

    /**
     * Lists views in pre-order, each before its children, so first() in tap finds the outermost
     * match.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

    fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Taps the view that shows [text], as the user does. */
    fun tap(a: Activity, text: String) {
        // first() throws when no TextView shows exactly this text.
        var v: View? = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == text }
        // Climbs to the nearest view with a click listener, such as a row holding the label; !!
        // throws when no ancestor has one.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** The next activity [a] starts, waited for. */
    fun started(a: Activity): Intent? {
        var next: Intent? = null
        // nextStarted removes the intent from the queue, so it is kept in next as soon as it
        // appears. The result is null after 10 s.
        TestBackend.await { TestBackend.nextStarted(a)?.also { next = it } != null }
        return next
    }

    /** The alert dialog shown last, waited for until [done] holds for it. */
    fun dialog(ms: Long = 10_000, done: (AlertDialog) -> Boolean = { true }): AlertDialog? {
        // Only the last AlertDialog that is still showing counts, so a dismissed dialog is never
        // returned.
        val shown = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing } }
        // Waits up to ms, then returns the current dialog even if done never held.
        TestBackend.await(ms) { shown()?.let(done) == true }
        return shown()
    }

    fun message(d: AlertDialog?) = d?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The card [id] as the stand-in holds it. */
    fun card(id: Int): JSONObject = TestBackend.server.state.getJSONArray("cards").let { cards ->
        (0 until cards.length()).map { cards.getJSONObject(it) }.first { it.getInt("Id") == id }
    }
}
