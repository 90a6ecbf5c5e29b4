/*
 * Tests the PaymentsLkCheckout entry points against Robolectric's package manager and
 * start-activity queue. A URL is validated first. It then opens in a Custom Tab when a provider is
 * installed, or else in a plain browsable view intent. A context with no Activity behind it adds a
 * new-task flag. Subscription links are built from a link id, an optional plan, a locale and a
 * site, and they are checked before anything starts.
 */
package lk.payments.sdk

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsLkCheckoutTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Robolectric removes each started intent as it is returned, so each call sees only the next
     * one, and null means nothing was started.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Installs a browser that handles http views and serves Custom Tabs. */
    private fun installProvider() {
        val pm = shadowOf(app.packageManager)
        val activity = ComponentName(PROVIDER, "$PROVIDER.Browser")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            },
        )
        val service = ComponentName(PROVIDER, "$PROVIDER.Tabs")
        pm.addServiceIfNotPresent(service)
        // A service answering the Custom Tabs connection action is what makes the browser count as
        // a tab provider here.
        pm.addIntentFilterForService(
            service,
            IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION),
        )
    }

    @Test
    fun allowsHttpsAnywhereAndHttpOnDevelopmentHosts() {
        listOf(
            "https://pay.example/c/1", "HTTPS://pay.example", "http://localhost:8080/c",
            "http://LOCALHOST/c", "http://127.0.0.1/c", "http://10.0.2.2/c",
        ).forEach { assertTrue(it, PaymentsLkCheckout.isAllowedCheckoutUrl(it)) }
        // Refused: http on a public host, credentials in the authority, non-web schemes, a missing
        // host, a space in the host and the empty string.
        listOf(
            "http://pay.example/c", "https://user:pw@pay.example/c", "mailto:a@pay.example",
            "https:///c", "file:///c", "ftp://pay.example/c", "https://pay .example", "",
        ).forEach { assertFalse(it, PaymentsLkCheckout.isAllowedCheckoutUrl(it)) }
    }

    @Test
    fun openUsesTheCustomTabProvider() {
        installProvider()
        PaymentsLkCheckout.open(app, "https://pay.example/c/1", 0xFF112233.toInt())

        val intent = nextStarted()!!
        assertEquals(PROVIDER, intent.`package`)
        assertEquals("https://pay.example/c/1", intent.dataString)
        assertEquals(0xFF112233.toInt(), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        // An Application context has no task of its own, so the tab is started with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // An Activity, even behind a wrapper, keeps the tab in its own task.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PaymentsLkCheckout.open(ContextWrapper(activity), "https://pay.example/c/2")
        val fromActivity = nextStarted()!!
        assertEquals(PROVIDER, fromActivity.`package`)
        // With no colour argument, no toolbar colour extra is set.
        assertFalse(fromActivity.hasExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR))
        assertEquals(0, fromActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun openFallsBackToAPlainBrowserAndRefusesBadUrls() {
        // No provider is installed in this test, so open falls back to a browsable view intent
        // with no target package.
        PaymentsLkCheckout.open(app, "http://10.0.2.2:3000/c/1")

        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.`package`)
        assertEquals("http://10.0.2.2:3000/c/1", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertThrows(IllegalArgumentException::class.java) {
            PaymentsLkCheckout.open(app, "http://pay.example/c/1")
        }
        // The refused URL started nothing, so validation runs before any intent is sent.
        assertNull(nextStarted())
    }

    @Test
    fun openPortalOpensThePortal() {
        installProvider()
        PaymentsLkCheckout.openPortal(app, "https://pay.example/portal")

        val intent = nextStarted()!!
        assertEquals(PROVIDER, intent.`package`)
        assertEquals("https://pay.example/portal", intent.dataString)
    }

    @Test
    fun subscriptionLinkUrlBuildsTheAddress() {
        val plan = "price_0123456789abcdefghij"
        assertEquals(
            "https://checkout-site.example/s/Ab_3-xyz9",
            PaymentsLkCheckout.subscriptionLinkUrl("Ab_3-xyz9"),
        )
        // The site's trailing slash is dropped, the locale becomes a path segment before /s/, and
        // the plan is added as a query parameter.
        assertEquals(
            "https://shop.example/si/s/Ab_3-xyz9?plan=$plan",
            PaymentsLkCheckout.subscriptionLinkUrl("Ab_3-xyz9", plan, "si", "https://shop.example/"),
        )
        assertEquals(
            "https://shop.example/ta/s/Ab_3-xyz9",
            PaymentsLkCheckout.subscriptionLinkUrl("Ab_3-xyz9", locale = "ta", site = "https://shop.example"),
        )
        // An uppercase locale raises no error here; it is simply left out of the address.
        assertEquals(
            "https://shop.example/s/Ab_3-xyz9",
            PaymentsLkCheckout.subscriptionLinkUrl("Ab_3-xyz9", locale = "SI", site = "https://shop.example"),
        )
    }

    @Test
    fun openSubscriptionLinkOpensTheAddressOrThrowsFirst() {
        // With no site given, the default checkout-site.example address is used.
        PaymentsLkCheckout.openSubscriptionLink(app, "Ab_3-xyz9", locale = "si")
        assertEquals("https://checkout-site.example/si/s/Ab_3-xyz9", nextStarted()!!.dataString)

        // Each of these throws: the link id "short", a plan with uppercase letters, an http site,
        // and a site that carries a query.
        listOf<() -> Unit>(
            { PaymentsLkCheckout.openSubscriptionLink(app, "short") },
            { PaymentsLkCheckout.openSubscriptionLink(app, "Ab_3-xyz9", plan = "price_SHOUTING0123456789ab") },
            { PaymentsLkCheckout.openSubscriptionLink(app, "Ab_3-xyz9", site = "http://shop.example") },
            { PaymentsLkCheckout.openSubscriptionLink(app, "Ab_3-xyz9", site = "https://shop.example?a=1") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertNull(nextStarted())
    }

    private companion object {
        const val PROVIDER = "com.example.browser"
    }
}
