package com.prilavik.one.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {

    private val anna get() = TestBackend.server.state.getJSONObject("profile").getJSONObject("users").getJSONObject("1001")

    /** Opens the own profile's editor; returns the settings list once the stand-in's settings are in. */
    private fun openEditor(profile: ProfileActivity): RecyclerView {
        profile.findViewById<View>(R.id.edit_button).performClick()
        val editor = { profile.supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT") }
        assertTrue(TestBackend.await { editor()?.view != null })
        val list = editor()!!.requireView().findViewById<RecyclerView>(R.id.settings)
        assertTrue(TestBackend.await { list.adapter?.itemCount == 8 && list.findViewHolderForAdapterPosition(3) != null })
        return list
    }

    private fun save(profile: ProfileActivity) {
        val editor = profile.supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")!!
        val toolbar = editor.requireView().findViewById<android.view.ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { (it as? TextView)?.text == "Save" }.performClick()
    }

    @Test
    fun editSaveReloadAndBackAsksWithUnsavedChanges() {
        val profile = openOwnProfile()
        val list = openEditor(profile)
        // Row 3 is the third setting by order: the job title, with its label from the stand-in.
        val jobTitle = list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<EditText>(R.id.value)
        assertTrue(TestBackend.await { jobTitle.text.toString() == "Field engineer" })
        jobTitle.setText("Site lead")

        profile.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Unsaved changes", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.await { !dialog.isShowing }
        assertTrue(profile.supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT") != null)

        save(profile)
        assertTrue(TestBackend.await { anna.optString("JobTitle") == "Site lead" })
        assertTrue(TestBackend.await { profile.text(R.id.subtitle) == "Site lead \u2022 Operations" })
        profile.onBackPressed()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(TestBackend.await {
            profile.supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT") == null
        })
    }

    @Test
    fun pictureAndBannerUploadToTheirOwnPathsAndShowInTheirOwnPlaces() {
        val green = 0xFF43A047.toInt()
        val yellow = 0xFFFDD835.toInt()
        val profile = openOwnProfile()
        val list = openEditor(profile)
        fun pick(id: Int, color: Int) {
            val view = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(id) }
            view().performClick()
            val chooser = shadowOf(profile).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            val shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
            assertTrue("${Integer.toHexString(centre(view()))}", TestBackend.await { near(centre(view()), color) })
        }
        pick(R.id.banner, yellow)
        pick(R.id.profile, green)

        save(profile)
        assertTrue(TestBackend.await { anna.optString("ImageFile").startsWith("u1001-image-") && anna.optString("BannerFile").startsWith("u1001-banner-") })
        assertTrue(TestBackend.await { profile.findViewById<View>(R.id.progress_bar_holder).visibility == View.GONE })
        // Only the pictures changed: no setting was sent blank.
        assertEquals("Anna Berg", anna.getString("FirstName") + " " + anna.getString("LastName"))
        fun stored(name: String): Int {
            val data = Base64.getDecoder().decode(TestBackend.server.state.getJSONObject("profile").getJSONObject("files").getJSONObject(name).getString("Data"))
            return BitmapFactory.decodeByteArray(data, 0, data.size).getPixel(32, 32)
        }
        assertTrue(near(stored(anna.getString("ImageFile")), green))
        assertTrue(near(stored(anna.getString("BannerFile")), yellow))

        profile.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(TestBackend.await {
            near(centre(profile.findViewById(R.id.profile)), green) && near(centre(profile.findViewById(R.id.banner)), yellow)
        })
    }
}
