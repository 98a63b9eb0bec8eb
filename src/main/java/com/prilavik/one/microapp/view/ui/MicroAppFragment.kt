/*
 * Shows one screen of the loaded micro-app as swipeable tab pages. The screen is found lazily by
 * name in the activity's app, so the view is built only after the activity reports that the app is
 * loaded. The fragment is its own coroutine scope on the main thread, with a job cancelled in
 * onDestroy. As the web-control host it binds controls and serves picture requests: it launches a
 * gallery pick, keeps the request until the result arrives, then scales the image in a coroutine
 * and hands it to the caller.
 */
package com.prilavik.one.microapp.view.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.actions2.TabSection
import com.prilavik.one.adapters.TabScreenAdapter
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.Screen
import com.prilavik.one.views.ControlView
import com.prilavik.one.views.ImageRequest
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * One screen of a micro-app, shown as tab pages: the tabs of the screen's tab sections, each with
 * its fields and its sticky footer. It hosts the fields of its pages.
 */
class MicroAppFragment : Fragment(), CoroutineScope, WebControlView {

    /**
     * Cancelling this job in onDestroy also stops any picture still being scaled, so its callback
     * never runs afterwards.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /** The screen shown. */
    val screen: Screen by lazy {
        // This cast and read throw if the activity has not loaded its app yet; onViewCreated
        // checks hasApp before touching the screen.
        val app = (requireActivity() as MicroAppActivity).app
        // A missing argument falls back to the start screen, and a name that the app does not know
        // throws.
        val name = requireArguments().getString(ARG_SCREEN) ?: app.startScreen
        app.findScreen(name) ?: error("Micro-app screen not found: $name")
    }

    private var pager: ViewPager? = null
    /**
     * Only one request is pending at a time, so a second requestBitmap before a result replaces
     * the first, and the first callback never runs.
     */
    private var bitmapRequest: Pair<ImageRequest, (Bitmap) -> Unit>? = null

    /**
     * The height is 0 until the pager is laid out, or before the view exists.
     */
    override val defaultHeight: Int
        get() = pager?.height ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_micro_app, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as MicroAppActivity
        // Before the app is loaded the view stays empty; the activity later replaces this fragment
        // with a fresh one.
        if (!activity.hasApp()) return
        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        pager = viewPager
        // Only tab-section fields contribute, and their tabs are joined in field order.
        val tabs = screen.content.fields.filterIsInstance<TabSection>().flatMap { it.tabs }
        // The adapter is built with the tab layout, the pager and the activity and is not stored
        // here.
        TabScreenAdapter(this, tabs, activity.app, view.findViewById<TabLayout>(R.id.tab_layout), viewPager, activity)
    }

    override fun bindControl(control: ControlView<*>) = control.bindData()

    /** Lets the user pick a picture from the gallery for a field. */
    override fun requestBitmap(request: ImageRequest, callback: (Bitmap) -> Unit) {
        bitmapRequest = request to callback
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICTURE) return
        // The pending request is cleared before the result is checked, so a cancelled pick drops
        // it too.
        val (request, callback) = bitmapRequest ?: return
        bitmapRequest = null
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            // The callback runs on the main thread, and only when scaling yields a bitmap.
            launch { ImageUtils.getScaledPhotoFromUri(requireContext(), uri, request.maxSize)?.let(callback) }
        }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ARG_SCREEN = "com.prilavik.one.MicroAppFragment.ARG_SCREEN"
        private const val REQUEST_PICTURE = 46

        /** A fragment showing the screen [screenName]. */
        fun newInstance(screenName: String) = MicroAppFragment().apply {
            arguments = Bundle().apply { putString(ARG_SCREEN, screenName) }
        }
    }
}
