/*
 * Robolectric tests open the signed-in user's own profile, edit it through the edit-profile
 * fragment, and check both the user record the server stores and what the screen shows afterwards.
 * openEditor taps the edit button and waits until the fragment's settings list has eight rows with
 * row 3 bound. save taps the toolbar's Save child, so openEditor must run first. Native graphics
 * mode gives real pixels, so pictures shown in ImageViews can be checked by colour.
 */
package com.prilavik.one.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.UserData
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * NATIVE mode renders bitmaps for real, which the picture test samples by pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {

    /**
     * This is read on every access from the server's users under id 1001, so assertions see what
     * saves wrote.
     */
    private val anna get() = TestBackend.server.state.getJSONObject("profile").getJSONObject("users").getJSONObject("1001")

    /**
     * This is null once the editor fragment is removed, which the back-press checks rely on.
     */
    private fun ProfileActivity.editor() = supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")

    /** Opens the own profile's editor; returns the settings list once the stand-in's settings are in. */
    private fun openEditor(profile: ProfileActivity): RecyclerView {
        profile.findViewById<View>(R.id.edit_button).performClick()
        assertTrue(TestBackend.await { profile.editor()?.view != null })
        val list = profile.editor()!!.requireView().findViewById<RecyclerView>(R.id.settings)
        // Both eight rows and a bound view holder at position 3 are needed before a test reads row
        // 3's EditText.
        assertTrue(TestBackend.await { list.adapter?.itemCount == 8 && list.findViewHolderForAdapterPosition(3) != null })
        return list
    }

    private fun save(profile: ProfileActivity) {
        // Save is found as the only TextView child of the toolbar with that text; single() fails
        // if there is none or more than one.
        val toolbar = profile.editor()!!.requireView().findViewById<ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { (it as? TextView)?.text == "Save" }.performClick()
    }

    @Test
    fun editSaveReloadAndBackAsksWithUnsavedChanges() {
        val profile = openOwnProfile()
        val list = openEditor(profile)
        // Row 3 is the third setting by order: the job title.
        val jobTitle = list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<EditText>(R.id.value)
        // The test waits for the loaded title before replacing it, so the edit is made to the
        // server's value.
        assertTrue(TestBackend.await { jobTitle.text.toString() == "Field engineer" })
        jobTitle.setText("Site lead")

        // Back with an unsaved change shows the Unsaved changes dialog; its positive button must
        // dismiss it and keep the editor open.
        profile.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Unsaved changes", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestBackend.await { !dialog.isShowing } && profile.editor() != null)

        save(profile)
        assertTrue(TestBackend.await { anna.optString("JobTitle") == "Site lead" })
        // The header subtitle joins the job title and the department with a bullet.
        assertTrue(TestBackend.await { profile.text(R.id.subtitle) == "Site lead \u2022 Operations" })
        profile.onBackPressed()
        // After a save, back shows no new dialog: the latest one is still the earlier instance,
        // and the editor closes.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(TestBackend.await { profile.editor() == null })
    }

    @Test
    fun pictureAndBannerUploadToTheirOwnPathsAndShowInTheirOwnPlaces() {
        // Two opaque ARGB colours tell the banner and the picture apart when pixels are sampled.
        val (green, yellow) = 0xFF43A047.toInt() to 0xFFFDD835.toInt()
        val profile = openOwnProfile()
        val list = openEditor(profile)
        fun pick(id: Int, color: Int) {
            // The view is looked up again on every call instead of being held once.
            val view = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(id) }
            view().performClick()
            val chooser = shadowOf(profile).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            val shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            // The picked image comes back as a 64 by 64 bitmap in the data extra of an OK result
            // for the chooser's request.
            shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
            assertTrue(TestBackend.await { near(centre(view()), color) })
        }
        pick(R.id.banner, yellow)
        pick(R.id.profile, green)

        save(profile)
        // Each upload gets a file name carrying the user id and the kind, banner or image, so the
        // two never share a path.
        assertTrue(TestBackend.await { anna.optString("BannerFile").startsWith("u1001-banner-") })
        assertTrue(TestBackend.await { profile.findViewById<View>(R.id.progress_bar_holder).visibility == View.GONE })
        assertTrue(anna.getString("ImageFile").startsWith("u1001-image-"))
        // Only the pictures changed: no setting was sent blank. Back shows each picture in its own place.
        assertEquals("Anna Berg", anna.getString("FirstName") + " " + anna.getString("LastName"))
        // The cached profile image must also hold the new green picture, not the banner.
        val avatar = (UserData.getProfileImageData().value as BitmapDrawable).bitmap
        assertTrue(near(avatar.getPixel(avatar.width / 2, avatar.height / 2), green))
        profile.onBackPressed()
        // No dialog appears because the save left nothing unsaved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(TestBackend.await {
            near(centre(profile.findViewById(R.id.profile)), green) && near(centre(profile.findViewById(R.id.banner)), yellow)
        })
    }
}
