/*
 * Taps card buttons that call server methods and checks two things: how the screen responds and
 * what StubServer stores for the card. Each test opens card 130 or card 101 afresh, signed in. The
 * cases are a new screen, an error dialog, a card-state refresh, a timeout retried from its
 * dialog, a multi-action, and an offline task action that is queued in a local database instead of
 * being posted.
 */
package com.prilavik.one.actions

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.actions.CardUi.card
import com.prilavik.one.actions.CardUi.dialog
import com.prilavik.one.actions.CardUi.message
import com.prilavik.one.actions.CardUi.open
import com.prilavik.one.actions.CardUi.tap
import com.prilavik.one.actions.CardUi.texts
import com.prilavik.one.main.dataaccess.CardRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Server methods of a card: execute/method on the stand-in, and the screen's answer to it. */
@RunWith(RobolectricTestRunner::class)
class InvokeActionTest {

    @Test
    fun invokeShowsTheNewScreen() {
        val a = open(130)
        tap(a, "Submit")
        assertTrue(TestBackend.await { "Status: Submitted" in texts(a) })
        // The server's copy must have changed too, not just the screen.
        assertEquals("Submitted", card(130).getJSONObject("Data").getString("Status"))
    }

    @Test
    fun serverErrorShowsTheErrorDialog() {
        val a = open(130)
        tap(a, "Escalate")
        assertEquals("The workflow system is not reachable.", message(dialog { message(it) != null }))
    }

    @Test
    fun cardStateAnswerRefreshesTheCard() {
        val a = open(130)
        tap(a, "Archive")
        // Checks the app's local card store instead of the screen.
        assertTrue(TestBackend.await { CardRepository.getCard(130)?.data()?.settings?.get("Status") == "Archived" })
        // The server records CardState 2 for the archived card.
        assertEquals(2, card(130).getInt("CardState"))
    }

    @Test
    fun timeoutOffersToRetry() {
        val a = open(130)
        tap(a, "Remind me")
        // Waits up to 70 s, because the dialog appears only after the app's request has timed out.
        val asked = dialog(70_000) { message(it) == a.getString(R.string.error_app_method_timeout_message) }
        // The positive button retries the call; the retry sets Reminded on the server.
        asked!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestBackend.await { card(130).getJSONObject("Data").optBoolean("Reminded") })
    }

    @Test
    fun setDataThenInvokeInOneMultiAction() {
        val a = open(130)
        tap(a, "Acknowledge and submit")
        assertTrue(TestBackend.await { card(130).getJSONObject("Data").optBoolean("Acknowledged") })
    }

    @Test
    fun taskActionTakenOfflineIsStoredAsAMessage() {
        val a = open(101)
        // Counted before the tap, so the test can show afterwards that no new request was sent.
        val posts = TestBackend.server.log.count { it == "POST execute/method" }
        tap(a, "Approve")
        // The screen finishes itself once the action has been stored.
        assertTrue(TestBackend.await { a.isFinishing })
        assertEquals(a.getString(R.string.toast_offline_action_stored), ShadowToast.getTextOfLatestToast())
        // Opens the outbox database by its file path; flags 0 means read-write.
        val db = SQLiteDatabase.openDatabase(a.getDatabasePath("com.prilavik.one.outbox.db").path, null, 0)
        db.rawQuery("SELECT body FROM messages WHERE method = 'execute/method'", null).use {
            // The stored body must name the Approve action.
            assertTrue(it.moveToFirst() && it.getString(0).contains("\"Name\":\"Approve\""))
        }
        assertEquals(posts, TestBackend.server.log.count { it == "POST execute/method" })
    }
}
