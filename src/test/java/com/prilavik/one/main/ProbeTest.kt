package com.prilavik.one.main

import android.content.Intent
import android.view.View
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test
    fun probe() {
        val c = startMain(Intent(MainActivity.ACTION_CHAT_NOTIFICATION))
        val a1 = c.get()
        TestBackend.await { a1.stream("hub").count() == 10 }
        a1.findViewById<View>(R.id.tasks).performClick()
        println("PROBE a1 hub=${a1.stream("hub").count()}")
        val a = startMain().get()
        val hub = a.stream("hub")
        val s = CardRepository.getStream(CardRepository.StreamType.HubType)
        for (i in 0 until 5) {
            TestBackend.await(1000) { false }
            println("PROBE hub=${hub.count()} value=${s.getCards().value?.size} state=${s.getStateLiveData().value} obs=${s.getCards().hasActiveObservers()} a1hub=${a1.stream("hub").count()} life=${a.supportFragmentManager.fragments.map { it.lifecycle.currentState.toString() + "/" + it.viewLifecycleOwner.lifecycle.currentState }}")
        }
    }
}
