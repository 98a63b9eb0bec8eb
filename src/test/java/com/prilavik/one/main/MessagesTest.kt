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

/** The snack messages and the one-time push prompt: alone in their JVM, so no other main screen shows the snacks. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    @Test
    fun pushPromptIsAskedOnceAndSnacksAreAcknowledgedOnce() {
        val controller = startMain()
        val a = controller.get()
        await { ShadowDialog.getLatestDialog() != null }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.dialog_push_notifications), prompt.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(PushPreferences.shouldShowPrompt())

        var acted = 0
        var dismissed = 0
        val first = SnackMessage("Card saved", Snackbar.LENGTH_INDEFINITE, { dismissed++ }, "Undo") { acted++ }
        val second = SnackMessage("Sync done", Snackbar.LENGTH_SHORT, { dismissed++ }, "OK") {}
        controller.pause()
        ErrorNotifier.show(first)
        ErrorNotifier.show(second)
        idle()
        val root = a.findViewById<View>(R.id.root)
        assertFalse("Card saved" in root.texts())
        controller.resume()
        assertTrue(await { "Card saved" in root.texts() })
        root.find("Undo")!!.performClick()
        passTime(1000)
        assertTrue(await { "Sync done" in root.texts() })
        passTime(10_000)
        assertEquals(1 to 1, acted to dismissed)
        assertEquals(null, ErrorNotifier.snackMessages.value)

        controller.pause()
        startMain()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === prompt)
    }
}
