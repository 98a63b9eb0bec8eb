/*
 * Checks that going to the background reports app usage to the server and resets the stored total,
 * and that coming back to the foreground clears the backgrounded flag. The test drives
 * MainActivity through pause and stop, then start and resume. ProcessLifecycleOwner follows those
 * steps and sets the process-wide state that PrilavikOne.isBackgrounded reports.
 */
package com.prilavik.one.core

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.prilavik.one.PrilavikOne
import com.prilavik.one.TestBackend
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.AppPreferences
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsageReportTest {

    @Test
    fun backgroundReportsUsageAndForegroundClearsTheFlag() {
        // Android starts lifecycle-process's provider with the process; Robolectric starts no providers itself.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With the only activity resumed, the process lifecycle is RESUMED.
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        val shown = System.currentTimeMillis()
        // This waits on the real clock, because the usage time is measured in wall time.
        TestBackend.await { System.currentTimeMillis() - shown > 1_000 } // under 0.5 s of use is not counted
        // Stopping the last activity does not change the process state right away.
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process counts as stopped 0.7 s later
        assertTrue(PrilavikOne.isBackgrounded)
        val sessions = TestBackend.server.state.getJSONObject("usage").getJSONArray("sessions")
        // 0 rather than the -1 default shows that the total was written back after reporting, not
        // removed.
        assertTrue(TestBackend.await { sessions.length() == 1 && AppPreferences.getLong("AppUsageReporting_Total", -1) == 0L })
        assertEquals("anna", sessions.getJSONObject(0).getString("User"))
        // At least one second, matching the wait above.
        assertTrue(sessions.getJSONObject(0).getInt("EllapsedSeconds") >= 1)
        main.start().resume()
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        // Resuming again clears the flag without a new report being awaited.
        assertFalse(PrilavikOne.isBackgrounded)
    }
}
