/*
 * One test of usage reporting. With the process lifecycle owner set up, a screen runs for more
 * than 1.5 s and then stops, which puts the app in the background. The app then reports a session
 * to the backend and resets its stored total; the test checks both in the backend's sessions and
 * in AppPreferences.
 */
package com.prilavik.one.browser

import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Apart from the other screens' tests: the app counts as in the background only once every started screen stops. */
@RunWith(RobolectricTestRunner::class)
class UsageTest {

    private fun wait(cond: () -> Boolean) = assertTrue(TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() })

    @Test
    fun usageTimeIsReportedOnGoingToTheBackgroundAndReset() {
        TestBackend.signIn()
        // What the platform does at the app's start for lifecycle-process's manifest provider.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val screen = Robolectric.buildActivity(LogActivity::class.java).setup()
        val started = System.currentTimeMillis()
        // The wait uses the real clock rather than the looper's, because the report below must
        // show at least 2 elapsed seconds.
        wait { System.currentTimeMillis() - started > 1500 }
        screen.pause().stop()
        val sessions = TestBackend.server.state.getJSONObject("usage").getJSONArray("sessions")
        // The default of -1 tells a missing key apart from a total that was reset to 0.
        wait { sessions.length() > 0 && AppPreferences.getLong("AppUsageReporting_Total", -1) == 0L }
        sessions.getJSONObject(sessions.length() - 1).let {
            assertEquals("anna", it.getString("User"))
            assertTrue(it.getInt("EllapsedSeconds") >= 2)
        }
    }
}
