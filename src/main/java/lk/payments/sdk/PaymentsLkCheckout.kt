/*
 * Checks a hosted page's address and opens it from an Android app, preferring a Custom Tab and
 * falling back to a plain browser view intent. open is the single launch path: it runs
 * isAllowedCheckoutUrl, then makes sure the two URI parsers agree, then picks which intent to
 * send. openSubscriptionLink first builds its address with subscriptionLinkUrl and then calls
 * open, and openPortal passes its arguments straight through, so every entry point gets the same
 * checks. The object holds no mutable state; only the fixed development host set and the default
 * site are shared.
 */
package lk.payments.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URI
import java.net.URISyntaxException

/**
 * Open a hosted https URL for a native app in a Custom Tab.
 *
 * This helper only checks that a URL is one to open at all; what the URL does is
 * up to the server that handed it out.
 */
object PaymentsLkCheckout {

    // Hosts on which plain http is allowed, for local development.
    private val LOCAL_DEVELOPMENT_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2")

    /**
     * Open a hosted checkout, or the customer portal, in a Custom Tab.
     *
     * Without a Custom Tab provider it falls back to an ordinary browser.
     *
     * [toolbarColor] is an ARGB integer. Leave it out to follow the provider's
     * own colour scheme.
     */
    @JvmStatic
    @JvmOverloads
    fun open(context: Context, checkoutUrl: String, toolbarColor: Int? = null) {
        // Failure throws IllegalArgumentException with the message below, so nothing is launched
        // and the caller sees why.
        require(isAllowedCheckoutUrl(checkoutUrl)) {
            "Refusing to open a checkout URL that is not https (or http on a local development host)."
        }

        // The URL is checked with java.net.URI but handed to the browser as an
        // android.net.Uri, so refuse it unless both parsers agree on the scheme
        // and the host.
        val androidUri = Uri.parse(checkoutUrl)
        // This constructor cannot throw here, because isAllowedCheckoutUrl already parsed the same
        // string and would have returned false on a syntax error.
        val javaUri = URI(checkoutUrl)
        require(
            androidUri.scheme.equals(javaUri.scheme, ignoreCase = true) &&
                androidUri.host.equals(javaUri.host, ignoreCase = true),
        ) { "Refusing to open a checkout URL that parses inconsistently." }

        // Launching from a context that is not an Activity needs NEW_TASK. An
        // Activity may sit behind a ContextWrapper, so look through the wrappers
        // instead of asking `context is Activity`.
        val fromActivity = findActivity(context) != null

        // An ordinary browser also matches https, so ask for a Custom Tabs
        // service provider instead.
        val customTabProvider = CustomTabsClient.getPackageName(context, emptyList())
        // A null provider means no Custom Tabs service was found, so the else branch sends a plain
        // ACTION_VIEW intent instead.
        if (customTabProvider != null) {
            val builder = CustomTabsIntent.Builder().setShowTitle(true)
            if (toolbarColor != null) {
                builder.setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(toolbarColor)
                        .build(),
                )
            }
            val customTabsIntent = builder.build()

            // Setting the package sends the launch to the provider found above rather than to
            // whichever handler the system would pick.
            customTabsIntent.intent.setPackage(customTabProvider)
            // fromActivity is computed once from the wrapper walk, so both branches add NEW_TASK
            // under the same condition.
            if (!fromActivity) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            customTabsIntent.launchUrl(context, Uri.parse(checkoutUrl))
        } else {
            // Fall back to an ordinary browser.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .apply {
                    if (!fromActivity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            // Started from the caller's own context, so from an Activity the browser page joins
            // the caller's task.
            context.startActivity(intent)
        }
    }

    /**
     * Walk a Context stack looking for the Activity it belongs to, if any.
     */
    private fun findActivity(context: Context): Activity? =
        when (context) {
            is Activity -> context
            is ContextWrapper -> context.baseContext?.let(::findActivity)
            else -> null
        }

    /**
     * Whether a URL is one this helper will open: an https URL anywhere, or an
     * http URL on a development host.
     */
    @JvmStatic
    fun isAllowedCheckoutUrl(url: String): Boolean {
        // Refuse unparsable and opaque URIs and any userinfo, then accept https
        // anywhere and http only on the development hosts.
        val uri = try {
            // Uses the same java.net.URI parser that open uses for its consistency check.
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        // An opaque URI such as mailto:x has no hierarchical host, and any user:password@ part
        // before the host is refused even under https.
        if (uri.isOpaque || uri.rawUserInfo != null) {
            return false
        }
        val host = uri.host ?: return false
        if (host.isEmpty()) {
            return false
        }
        return when (uri.scheme?.lowercase()) {
            "https" -> true
            "http" -> host.lowercase() in LOCAL_DEVELOPMENT_HOSTS
            else -> false
        }
    }

    /**
     * Open the subscription link named by [code] in a Custom Tab.
     *
     * The address is built by [subscriptionLinkUrl] and opened by [open].
     */
    @JvmStatic
    @JvmOverloads
    fun openSubscriptionLink(
        context: Context,
        code: String,
        plan: String? = null,
        locale: String? = null,
        toolbarColor: Int? = null,
        site: String = DEFAULT_SITE,
    ) {
        // The address is built first, so a bad code, plan or site throws before any intent is
        // created.
        open(
            context,
            subscriptionLinkUrl(code, plan, locale = locale, site = site),
            toolbarColor,
        )
    }

    /**
     * Build the address of the subscription link named by [code]:
     * `{site}[/{locale}]/s/{code}[?plan={plan}]`, where only the `si` and `ta`
     * locales get a path segment.
     */
    @JvmStatic
    @JvmOverloads
    fun subscriptionLinkUrl(
        code: String,
        plan: String? = null,
        locale: String? = null,
        site: String = DEFAULT_SITE,
    ): String {
        // Reject a malformed code or plan here rather than open a broken page.
        require(Regex("^[A-Za-z0-9_-]{8,64}$").matches(code)) {
            "A subscription link's code is the last part of its address, as the dashboard shows it."
        }
        // A null plan passes and adds no query; a non-null plan must be lowercase letters and
        // digits after the price_ prefix.
        require(plan == null || Regex("^price_[0-9a-z]{20,32}$").matches(plan)) {
            "A plan is a price id, such as price_0123456789abcdefghij."
        }
        // The site must pass the same check open uses, and refusing ? and # keeps the appended
        // path from landing inside a query or fragment.
        require(isAllowedCheckoutUrl(site) && !site.contains('?') && !site.contains('#')) {
            "The site must be an https origin."
        }

        val base = site.trimEnd('/')
        // The match is exact and case-sensitive, so "SI", "en" or null all give no segment.
        val language = when (locale) {
            "si", "ta" -> "/$locale"
            else -> ""
        }
        // The plan is inserted without encoding, which works because the regex above limits it to
        // letters, digits and underscore.
        val query = plan?.let { "?plan=$it" }.orEmpty()
        return "$base$language/s/$code$query"
    }

    /**
     * The default origin of subscription links.
     */
    private const val DEFAULT_SITE = "https://checkout-site.example"

    /**
     * Open the hosted customer portal in a Custom Tab.
     *
     * Same checks and same provider logic as [open].
     */
    @JvmStatic
    @JvmOverloads
    fun openPortal(context: Context, portalUrl: String, toolbarColor: Int? = null) {
        // Delegates unchanged, so portal URLs get the same checks and the same launch choice as
        // checkout URLs.
        open(context, portalUrl, toolbarColor)
    }
}
