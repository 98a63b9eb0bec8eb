package com.prilavik.one.actions

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.cards.view.ui.CardDetailActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActionProbeTest {
    fun dump(v: View, d: Int = 0) {
        println("  ".repeat(d) + v.javaClass.simpleName + " id=" + (if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "?" } else "-") + " vis=" + v.visibility + " click=" + v.hasOnClickListeners() + " en=" + v.isEnabled + ((v as? android.widget.TextView)?.text?.let { " '$it'" } ?: ""))
        if (v is ViewGroup && d < 20) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
    }

    @Test
    fun probe() {
        TestBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 130)
        val a = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
        val ok = TestBackend.await { a.findViewById<ViewGroup>(R.id.screen_content).childCount > 0 }
        println("PROBE ok=$ok log=" + TestBackend.server.log)
        println("PROBE dialog=" + ShadowDialog.getLatestDialog())
        dump(a.findViewById(R.id.main_content))
    }
}
