package com.prilavik.one.main

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.TestBackend.await
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.chat.view.ui.CreateConversationActivity
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.core.preferences.PushPreferences
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.model.SnackMessage
import com.prilavik.one.profile.view.ui.ProfileActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// One class per job: each runs in a fresh JVM, as Robolectric drops the main looper's queue between test methods.

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Test
    fun tabsShowTheStreamsAndFollowSwipeAndNavigation() {
        val a = startMain().get()
        val hub = a.stream("hub")
        assertTrue(await { hub.count() == 10 && a.stream("tasks").count() == 2 && a.stream("bookmarks").count() == 1 })
        assertEquals(101, hub.top().cardData.id)
        assertTrue("Travel expenses Munich" in hub.top().texts())

        a.pager.run { beginFakeDrag(); fakeDragBy(-width * 0.6f); endFakeDrag() }
        assertEquals(1, a.pager.currentItem)
        assertEquals(R.id.tasks, a.nav.selectedItemId)
        a.findViewById<View>(R.id.bookmarks).performClick()
        assertEquals(3, a.pager.currentItem)
    }
}

@RunWith(RobolectricTestRunner::class)
class ToolbarTest {
    @Test
    fun toolbarShowsColourLogoAndTheTabsMenus() {
        val server = TestBackend.start()
        server.state.getJSONObject("account").getJSONObject("company").put("companyLogo", server.baseUrl() + "images/company/logo.png")
        val a = startMain().get()
        GlobalScope.launch { AuthPreferences.load() } // as the sign-in flow does
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), (a.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertTrue(await { a.findViewById<ImageView>(R.id.company_logo).drawable != null })
        assertTrue("GET images/company/logo.png" in server.log)

        val items = listOf(R.id.action_search, R.id.action_social_post, R.id.action_add_chat, R.id.action_profile)
        assertEquals(items - R.id.action_add_chat, items.filter { a.menu.findItem(it).isVisible })
        a.findViewById<View>(R.id.chat).performClick()
        assertEquals(items.drop(2), items.filter { a.menu.findItem(it).isVisible })
        a.menu.performIdentifierAction(R.id.action_add_chat, 0)
        assertEquals(CreateConversationActivity::class.java.name, TestBackend.nextStarted(a)?.component?.className)
        a.menu.performIdentifierAction(R.id.action_profile, 0)
        assertEquals(ProfileActivity::class.java.name, TestBackend.nextStarted(a)?.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatNotificationTest {
    @Test
    fun chatNotificationOpensTheChatTab() {
        val notification = Intent(MainActivity.ACTION_CHAT_NOTIFICATION)
        val controller = startMain(notification)
        val a = controller.get()
        assertTrue(await { a.pager.currentItem == 2 })
        assertEquals(R.id.chat, a.nav.selectedItemId)
        a.findViewById<View>(R.id.tasks).performClick()
        controller.newIntent(notification)
        assertEquals(2, a.pager.currentItem)
    }
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @Test
    fun pushPromptIsAskedOnceAndSnacksAreAcknowledgedOnce() {
        val controller = startMain()
        val a = controller.get()
        await { ShadowDialog.getLatestDialog() != null }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.dialog_push_notifications), prompt.findViewById<TextView>(android.R.id.message)?.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(PushPreferences.shouldShowPrompt())

        var acted = 0
        var dismissed = 0
        controller.pause()
        ErrorNotifier.show(SnackMessage("Card saved", Snackbar.LENGTH_INDEFINITE, { dismissed++ }, "Undo") { acted++ })
        ErrorNotifier.show(SnackMessage("Sync done", Snackbar.LENGTH_SHORT, { dismissed++ }, "OK") {})
        idle()
        val root = a.findViewById<View>(R.id.root)
        assertFalse("Card saved" in root.texts())
        controller.resume()
        assertTrue(await { "Card saved" in root.texts() })
        root.find("Undo")!!.performClick()
        passTime(1000)
        assertTrue("Sync done" in root.texts())
        passTime(10_000)
        assertEquals(1 to 1, acted to dismissed)
        assertEquals(null, ErrorNotifier.snackMessages.value)

        controller.pause()
        startMain()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === prompt)
    }
}
