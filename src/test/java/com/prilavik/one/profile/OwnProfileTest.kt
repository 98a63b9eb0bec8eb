/*
 * Robolectric tests of the signed-in user's own profile screen. openOwnProfile signs in through
 * TestBackend, sets up MainActivity, waits for the user id, triggers the toolbar's profile action
 * and builds ProfileActivity from the intent MainActivity started, then waits for the name to
 * appear. The tests read labels with text, compare drawn colours through centre and near, walk the
 * pager's card streams and follow the settings button. Every wait runs inside assertTrue, so a
 * condition that never holds fails the test.
 */
package com.prilavik.one.profile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.prilavik.one.R
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.appusage.UserData
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Signs anna in, starts the app and opens her profile from the main menu. */
internal fun openOwnProfile(): ProfileActivity {
    TestBackend.signIn()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The menu is touched only once the signed-in id has arrived; the test fails here if it never
    // does.
    assertTrue(TestBackend.await { UserData.oneUserId == 1001L })
    main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_profile, 0)
    // Built from the intent MainActivity itself started, so ProfileActivity receives exactly what
    // the app passes it.
    val profile = Robolectric.buildActivity(ProfileActivity::class.java, TestBackend.nextStarted(main)).setup().get()
    assertTrue(TestBackend.await { profile.text(R.id.name) == "Anna Berg" })
    return profile
}

internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The colour at the centre of [view] as drawn. */
internal fun centre(view: View): Int {
    // Bitmap.createBitmap throws for a zero width, so a view not yet laid out yields 0; near never
    // matches 0 against the opaque colours checked, so await keeps waiting.
    if (view.width == 0) return 0
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap.getPixel(view.width / 2, view.height / 2)
}

/** Whether the colours [a] and [b] differ by less than 24 in each of red, green and blue. */
internal fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 24 }

/**
 * NATIVE mode makes Robolectric draw real pixels, which centre needs to read colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnProfileTest {

    @Test
    fun ownProfileShowsHeaderPicturesAndBothStreams() {
        val profile = openOwnProfile()
        assertEquals("Field engineer \u2022 Operations", profile.text(R.id.subtitle))
        assertTrue(profile.text(R.id.description).startsWith("Keeps the north plant running."))
        // The seeded picture is red, the banner blue.
        assertTrue(TestBackend.await { near(centre(profile.findViewById(R.id.profile)), 0xFFE53935.toInt()) })
        assertTrue(TestBackend.await { near(centre(profile.findViewById(R.id.banner)), 0xFF1E88E5.toInt()) })
        // Tab 0: anna's own card (108); tab 1: her bookmark (103).
        val pager = profile.findViewById<ViewGroup>(R.id.cards_content).getChildAt(0) as ViewPager
        // Keeps only the pager children tagged with profile_stream_type and lists, for each, the
        // card ids bound in its RecyclerView; a position not yet bound gives null, so the check
        // below holds only once every item is laid out.
        fun cards() = (0 until pager.childCount).map { pager.getChildAt(it) }.filter { it.getTag(R.id.profile_stream_type) != null }
            .map { it.findViewById<RecyclerView>(R.id.card_stream) }
            .map { (0 until it.adapter!!.itemCount).map { i -> ((it.findViewHolderForAdapterPosition(i)?.itemView as? ViewGroup)?.getChildAt(0) as? SummaryCard)?.cardData?.id } }
        assertTrue(TestBackend.await { cards() == listOf(listOf(108), listOf(103)) })
        // The tab indicator takes the company's default image colour.
        GlobalScope.launch { AuthPreferences.load() } // as the sign-in flow does
        // The selected-indicator colour is read from TabLayout's private field by reflection.
        val indicator = TabLayout::class.java.getDeclaredField("tabSelectedIndicatorColor").apply { isAccessible = true }
        assertTrue(TestBackend.await { indicator.getInt(pager.findViewById(R.id.profile_tabs)) == 0xFFB0BEC5.toInt() })
    }

    @Test
    fun settingsOpensPreferences() {
        val profile = openOwnProfile()
        profile.findViewById<View>(R.id.settings).performClick()
        // A null from nextStarted makes the class name null and fails the comparison.
        assertEquals(PreferencesActivity::class.java.name, TestBackend.nextStarted(profile)?.component?.className)
    }
}
