/*
 * Checks that signing out from the preferences screen stops chat. Once the chat tab has loaded,
 * confirming the logout dialog must clear ChatRepository's channels and reset its unread count.
 * The dialog appears asynchronously, so the test waits for it before pressing its positive button.
 */
package com.prilavik.one.chat

import android.content.DialogInterface
import android.view.View
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignOutTest {

    @Test
    fun signOutStopsChat() {
        openChatTab()
        // The seeded data leaves exactly one unread channel.
        assertEquals(1, ChatRepository.unreadCount.value)
        val prefs = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        prefs.findViewById<View>(R.id.logout).performClick()
        assertTrue(TestBackend.await { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sign-out sets channels to null, not to an empty list, and the unread count then drops to
        // 0.
        assertTrue(TestBackend.await { ChatRepository.channels.value == null })
        assertEquals(0, ChatRepository.unreadCount.value)
    }
}
