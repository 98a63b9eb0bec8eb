package com.prilavik.one.main

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.view.ui.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Signs anna in and starts the main screen as the launcher does. */
fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
    TestBackend.signIn()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.pager get() = findViewById<FrameLayout>(R.id.pager_wrapper).getChildAt(0) as ViewPager
val MainActivity.nav: BottomNavigationView get() = findViewById(R.id.navigation)
val MainActivity.menu get() = findViewById<Toolbar>(R.id.toolbar).menu

/** The list of the page showing the stream [kind]: hub, tasks or bookmarks. */
fun MainActivity.stream(kind: String): RecyclerView = supportFragmentManager.fragments
    .first { it.arguments?.getString("com.prilavik.one.CardStreamFragment.ARG_STREAM") == kind }
    .requireView().findViewById(R.id.card_stream)

/** Whether the bottom navigation item [id] carries a badge. */
fun MainActivity.badged(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).any { g.getChildAt(it) is TextView } }

fun RecyclerView.count() = adapter?.itemCount ?: 0
fun RecyclerView.top() = (getChildAt(0) as ViewGroup).getChildAt(0) as SummaryCard

/** Every text shown in this view. */
fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
else listOfNotNull((this as? TextView)?.text?.toString())

/** The view showing [text]. */
fun View.find(text: String): View? = if (this is ViewGroup) (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
else takeIf { (it as? TextView)?.text?.toString() == text }

/** Runs what the main thread has queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the looper's clock run on (animations, delays). */
fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * A finger drags the list down and lets go. SwipeRefreshLayout tells its listener at the end of the spinner's
 * animation, which Robolectric does not draw, so that last step is done here once the pull was taken.
 */
fun SwipeRefreshLayout.pull() {
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
        .forEach { (action, y) -> dispatchTouchEvent(MotionEvent.obtain(t, t, action, width / 2f, y, 0)) }
    if (isRefreshing) (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }
        .get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** A new card on the stand-in, newest of all. */
fun serverAddsCard(id: Int, title: String) {
    TestBackend.server.state.getJSONArray("cards").put(JSONObject().put("Id", id).put("DefinitionKey", "news")
        .put("InstanceId", "news-$id").put("AppId", "news").put("Title", title).put("SortKey", System.currentTimeMillis()))
}
