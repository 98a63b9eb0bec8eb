package com.prilavik.one.core

import com.prilavik.one.PrilavikOne
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.main.view.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun signedOutStartLeadsToSignIn() {
        TestBackend.start()
        assertTrue(RuntimeEnvironment.getApplication() is PrilavikOne)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        TestBackend.await { TestBackend.nextStarted(main)?.also { next = it } != null }
        assertEquals(AuthenticateActivity::class.java.name, next?.component?.className)
    }
}
