/*
 * Helpers shared by the chat tests. openChatTab signs in through TestBackend, loads the current
 * user's profile into UserData, builds MainActivity with Robolectric and switches to the chat tab.
 * It then waits until at least three channel rows are laid out before returning the activity. rows
 * and text read laid-out RecyclerView children and TextView contents for assertions.
 */
package com.prilavik.one.chat

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.UserData
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** Signs anna in (with her user data from the stand-in, as the app keeps it) and opens the main screen on the chat tab. */
internal fun openChatTab(): MainActivity {
    TestBackend.signIn()
    runBlocking { UserData.loadUserData((ApiClient.get("users/me") as JsonResponse).json) }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.chat).performClick()
    // Three is the number of seeded channels, so the wait also holds when earlier tests added
    // channels.
    assertTrue(TestBackend.await { main.findViewById<RecyclerView>(R.id.channel_list).rows().size >= 3 })
    return main
}

/**
 * Only children that are currently attached are returned, so rows scrolled out of the laid-out
 * area are missing.
 */
internal fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

internal fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()
