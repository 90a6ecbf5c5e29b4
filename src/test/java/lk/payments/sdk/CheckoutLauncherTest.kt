/*
 * Drives CheckoutLauncher through a checkout round trip on a Robolectric activity. The launch
 * opens the URL and the activity pauses. The outcome then comes back from a redirect intent, or as
 * DISMISSED on the next resume if no redirect arrived. The tests also check that refused launches
 * leave nothing behind and that a pending launch survives saved state.
 */
package lk.payments.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CheckoutLauncherTest {

    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()
    private val url = "https://pay.example/c/1"

    /**
     * Reads the application's internal lifecycle-callback list by reflection, so a test can
     * compare its size before and after a launch.
     */
    private fun callbackCount(): Int =
        ReflectionHelpers.getField<List<*>>(activity.application, "mActivityLifecycleCallbacks").size

    @Test
    fun redirectEndsTheLaunch() {
        val launcher = CheckoutLauncher("myapp")
        launcher.launch(activity, url)
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        controller.pause()

        // The uppercase scheme still matches "myapp", and the status and checkout id come from the
        // query.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("MYAPP://done?checkout=chk_a1&status=failed"))
        assertEquals(CheckoutResult(CheckoutStatus.FAILED, "chk_a1"), launcher.handleRedirect(redirect))
        controller.resume()
        assertNull(launcher.onResume())
        assertFalse(launcher.isAwaitingResult)
    }

    @Test
    fun resumeAfterPauseDismisses() {
        val launcher = CheckoutLauncher("myapp")
        launcher.launch(activity, url)
        assertNull(launcher.onResume()) // no pause since the launch
        // An intent with no data is not a redirect, so it returns null and the launch keeps
        // waiting.
        assertNull(launcher.handleRedirect(Intent(Intent.ACTION_MAIN)))

        // A pause and resume with no redirect in between means the user came back, so DISMISSED is
        // reported, and only once.
        controller.pause().resume()
        assertEquals(CheckoutResult.DISMISSED, launcher.onResume())
        assertNull(launcher.onResume())
    }

    @Test
    fun failedOrRefusedLaunchLeavesNothingBehind() {
        val callbacks = callbackCount()
        shadowOf(activity.application).checkActivities(true)
        val launcher = CheckoutLauncher("myapp")

        assertThrows(ActivityNotFoundException::class.java) { launcher.launch(activity, url) }
        assertFalse(launcher.isAwaitingResult)
        // Equal counts show the failed launch left no lifecycle listener registered.
        assertEquals(callbacks, callbackCount())

        assertThrows(IllegalArgumentException::class.java) { launcher.launch(activity, "http://pay.example") }
        assertThrows(IllegalArgumentException::class.java) { CheckoutLauncher(" ") }
    }

    @Test
    fun launchSurvivesProcessDeath() {
        val launcher = CheckoutLauncher("myapp")
        launcher.launch(activity, url)
        val saved = Bundle().also(launcher::saveInstanceState)

        val restored = CheckoutLauncher("myapp")
        restored.restoreInstanceState(saved)
        // An empty bundle restored afterwards does not clear the pending launch.
        restored.restoreInstanceState(Bundle())
        assertTrue(restored.isAwaitingResult)
        assertEquals(CheckoutResult.DISMISSED, restored.onResume())
    }
}
