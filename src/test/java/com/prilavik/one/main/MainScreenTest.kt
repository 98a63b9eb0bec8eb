package com.prilavik.one.main

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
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

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun tabsShowTheStreamsAndFollowSwipeAndNavigation() {
        val a = startMain().get()
        val hub = a.stream("hub")
        val ok = await { hub.count() == TestBackend.server.state.getJSONArray("cards").length() }
        assertTrue("DIAG ${hub.count()} ${com.prilavik.one.main.dataaccess.CardRepository.getStream(com.prilavik.one.main.dataaccess.CardRepository.StreamType.HubType).getCards().value?.size} ${a.supportFragmentManager.fragments.map { it.lifecycle.currentState.toString() + "/" + it.viewLifecycleOwner.lifecycle.currentState }} ${hub.adapter} ${hub.isAttachedToWindow}", ok)
        assertTrue(await { a.stream("tasks").count() == 2 && a.stream("bookmarks").count() == 1 })
        assertEquals(101, hub.top().cardData.id)
        assertTrue("Travel expenses Munich" in hub.top().texts())

        a.pager.run { beginFakeDrag(); fakeDragBy(-width * 0.6f); endFakeDrag() }
        assertEquals(1, a.pager.currentItem)
        assertEquals(R.id.tasks, a.nav.selectedItemId)
        a.findViewById<View>(R.id.bookmarks).performClick()
        assertEquals(3, a.pager.currentItem)
    }

    @Test
    fun toolbarShowsColourLogoAndTheTabsMenus() {
        val company = TestBackend.server.state.getJSONObject("account").getJSONObject("company")
        company.put("companyLogo", TestBackend.server.baseUrl() + "images/company/logo.png")
        val a = startMain().get()
        GlobalScope.launch { AuthPreferences.load() } // as the sign-in flow does
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), (toolbar.background as ColorDrawable).color)
        assertTrue(await { a.findViewById<ImageView>(R.id.company_logo).drawable != null })
        assertTrue("GET images/company/logo.png" in TestBackend.server.log)

        val visible = { listOf(R.id.action_search, R.id.action_social_post, R.id.action_add_chat, R.id.action_profile).filter { a.menu.findItem(it).isVisible } }
        assertEquals(listOf(R.id.action_search, R.id.action_social_post, R.id.action_profile), visible())
        a.findViewById<View>(R.id.chat).performClick()
        assertEquals(listOf(R.id.action_add_chat, R.id.action_profile), visible())

        a.menu.performIdentifierAction(R.id.action_add_chat, 0)
        assertEquals(CreateConversationActivity::class.java.name, TestBackend.nextStarted(a)?.component?.className)
        a.menu.performIdentifierAction(R.id.action_profile, 0)
        val profile = TestBackend.nextStarted(a)!!
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertTrue(profile.hasExtra("com.prilavik.one.EXTRA_PROFILE_TYPE"))
    }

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
