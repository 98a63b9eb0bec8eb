/*
 * Runs the app end to end as a single JUnit method. It starts StubServer and points
 * PrilavikOne.serverBaseUrl at it. It then builds each activity in turn, lets queued work settle
 * and saves a PNG of its window, up to five screens. Files are named by step and simple class
 * name, such as 01-<class>.png, and each next screen is taken from an intent the previous activity
 * started.
 */
package com.prilavik.one

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.prilavik.one.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README: `mvn -B -Pstart test`): starts the stand-in server, points the app at it, launches the manifest's
 * launcher activity through the real application in Robolectric, follows the activities it starts and writes a
 * picture of each screen under target/screens/. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // The port comes from the system property stub.port, or 8765 when it is unset.
        val server = StubServer.start(Integer.getInteger("stub.port", 8765))
        println("stand-in server on ${server.baseUrl()}")
        // Set before any activity exists, so the app's first requests already go to this server.
        PrilavikOne.serverBaseUrl = server.baseUrl()
        // Robolectric starts no manifest providers; Android starts this one with the process
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java)
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        var step = 1
        // Stops when an activity starts nothing, or after five screens, so activities that start
        // each other cannot loop forever.
        while (intent != null && step <= 5) {
            // Only explicit intents can be followed, because !! throws when the component is
            // missing.
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            settle()
            val shot = save(activity, "%02d-%s.png".format(step++, cls.simpleName))
            println("screen ${cls.name} -> $shot")
            // One intent from this activity's started queue becomes the next screen.
            intent = shadowOf(activity).nextStartedActivity
        }
        server.stop()
    }

    private fun settle() {
        // Waits about a second in all: 50 rounds of a 20 ms sleep, each followed by running
        // everything queued on the main looper.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun save(activity: Activity, name: String): File {
        val decor = activity.window.decorView
        // The bitmap is at least 1×1, because createBitmap rejects a zero width or height when the
        // window has no size.
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screens/$name")
        // Creates target/screens relative to the working directory.
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
