package com.prilavik.one.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.UserData
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** Signs anna in, starts the app and opens her profile from the main menu. */
internal fun openOwnProfile(): ProfileActivity {
    TestBackend.signIn()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(TestBackend.await { UserData.oneUserId == 1001L })
    main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_profile, 0)
    val profile = Robolectric.buildActivity(ProfileActivity::class.java, TestBackend.nextStarted(main)).setup().get()
    assertTrue(TestBackend.server.log.toString(), TestBackend.await { profile.text(R.id.name) == "Anna Berg" })
    return profile
}

internal fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The colour at the centre of [view] as drawn. */
internal fun centre(view: View): Int {
    if (view.width == 0 || view.height == 0) return 0
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap.getPixel(view.width / 2, view.height / 2)
}

internal fun near(a: Int, b: Int) =
    abs(Color.red(a) - Color.red(b)) < 24 && abs(Color.green(a) - Color.green(b)) < 24 && abs(Color.blue(a) - Color.blue(b)) < 24

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnProfileTest {

    @Test
    fun ownProfileShowsHeaderPicturesAndBothStreams() {
        val profile = openOwnProfile()
        assertEquals("Field engineer \u2022 Operations", profile.text(R.id.subtitle))
        assertTrue(profile.text(R.id.description).startsWith("Keeps the north plant running."))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.edit_button).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.new_chat).visibility)
        // The seeded picture is red, the banner blue.
        assertTrue(TestBackend.await { near(centre(profile.findViewById<ImageView>(R.id.profile)), 0xFFE53935.toInt()) })
        assertTrue(TestBackend.await { near(centre(profile.findViewById<ImageView>(R.id.banner)), 0xFF1E88E5.toInt()) })
        // Tab 0: anna's own card (108); tab 1: her bookmark (103).
        val streams = mutableListOf<RecyclerView>()
        fun collect(v: View) {
            if (v is RecyclerView) streams += v else if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        assertTrue(TestBackend.await {
            streams.clear(); collect(profile.findViewById(R.id.cards_content))
            streams.map { ((it.findViewHolderForAdapterPosition(0)?.itemView as? ViewGroup)?.getChildAt(0) as? SummaryCard)?.cardData?.id } == listOf(108, 103)
        })
        assertEquals(listOf(1, 1), streams.map { it.adapter!!.itemCount })
    }

    @Test
    fun settingsOpensPreferences() {
        val profile = openOwnProfile()
        profile.findViewById<View>(R.id.settings).performClick()
        assertEquals(PreferencesActivity::class.java.name, TestBackend.nextStarted(profile)?.component?.className)
    }
}
