/*
 * Models a checkout outcome and parses return-redirect URLs into one. fromUri converts to a string
 * and defers to fromUrl, which checks the scheme, the structure and the two known query
 * parameters, then builds a result whose init block enforces the id pattern again. Malformed or
 * ambiguous input yields null instead of throwing.
 */
package lk.payments.sdk

import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

/**
 * The outcome of a checkout attempt.
 *
 * [DISMISSED] means nothing was reported, not that the attempt was canceled.
 */
data class CheckoutResult(
    val status: CheckoutStatus,
    /** The checkout id (`chk_...`), or null for [CheckoutStatus.DISMISSED]. */
    val checkoutId: String?,
) {

    /**
     * Only DISMISSED may lack an id, so direct construction with a bad id throws
     * IllegalArgumentException, whereas fromUrl returns null before reaching it.
     */
    init {
        if (status == CheckoutStatus.DISMISSED) {
            require(checkoutId == null) { "A DISMISSED result has no checkout id." }
        } else {
            require(checkoutId != null && checkoutId.matches(CHECKOUT_ID_PATTERN)) {
                "A $status result needs a checkout id of the form chk_ followed by lowercase letters and digits."
            }
        }
    }

    companion object {

        /**
         * Anchored, 1 to 64 characters after chk_; chk_a1 matches, while chk_ and CHK_a1 do not.
         */
        private val CHECKOUT_ID_PATTERN = Regex("^chk_[0-9a-z]{1,64}$")

        /** Returned when the launch ended without a classifiable return. */
        @JvmField
        val DISMISSED = CheckoutResult(CheckoutStatus.DISMISSED, null)

        /**
         * Classify [uri] like [fromUrl]. Returns null for a null [uri] or anything that is
         * not a classifiable return redirect for [expectedScheme].
         */
        @JvmStatic
        fun fromUri(uri: Uri?, expectedScheme: String): CheckoutResult? {
            if (uri == null) return null
            return fromUrl(uri.toString(), expectedScheme)
        }

        /**
         * Classify [url] under [expectedScheme]. Returns null unless the scheme matches
         * case-insensitively, the URL is hierarchical with a query, the query holds a single
         * `checkout` id matching `chk_` followed by lowercase letters and digits, and a single
         * `status` of `succeeded`, `failed`, `canceled`, or `expired`. Other parameters are
         * ignored. Names and values are percent-decoded as UTF-8; a duplicate decoded
         * `checkout` or `status` is rejected.
         */
        @JvmStatic
        fun fromUrl(url: String, expectedScheme: String): CheckoutResult? {
            if (expectedScheme.isBlank()) return null
            val redirect = try {
                // java.net.URI is used so a malformed string throws, which is turned into null.
                URI(url)
            } catch (error: URISyntaxException) {
                return null
            }
            val scheme = redirect.scheme ?: return null
            if (!scheme.equals(expectedScheme, ignoreCase = true)) return null
            if (redirect.isOpaque) return null
            val query = redirect.rawQuery ?: return null
            // Decode each name and value separately so encoded '&' and '=' stay inside them.
            var checkoutId: String? = null
            var status: String? = null
            // Example: checkout=chk_a1&status=succeeded&x splits into three pairs, and x is
            // skipped as an unknown name.
            for (pair in query.split('&')) {
                if (pair.isEmpty()) continue
                val separator = pair.indexOf('=')
                val nameEnd = if (separator < 0) pair.length else separator
                val name = percentDecode(pair.substring(0, nameEnd)) ?: return null
                // Unknown names are skipped before the separator check, so a bare x passes while a
                // bare status rejects the URL.
                if (name != PARAM_CHECKOUT && name != PARAM_STATUS) continue
                if (separator < 0) return null
                val value = percentDecode(pair.substring(separator + 1)) ?: return null
                if (name == PARAM_CHECKOUT) {
                    // A second checkout, even with the same value, rejects the whole URL, as does
                    // a repeated status.
                    if (checkoutId != null) return null
                    checkoutId = value
                } else {
                    if (status != null) return null
                    status = value
                }
            }
            // Checked here so a missing id or one like chk_ABC returns null rather than letting
            // the constructor throw.
            if (checkoutId == null || !checkoutId.matches(CHECKOUT_ID_PATTERN)) return null
            // A missing status is null and falls to else, like an unknown or differently cased
            // value such as Succeeded.
            val mapped = when (status) {
                "succeeded" -> CheckoutStatus.SUCCEEDED
                "failed" -> CheckoutStatus.FAILED
                "canceled" -> CheckoutStatus.CANCELED
                "expired" -> CheckoutStatus.EXPIRED
                else -> return null
            }
            return CheckoutResult(mapped, checkoutId)
        }

        /**
         * URLDecoder also turns + into a space; a malformed escape like %zz throws and becomes
         * null, failing the whole parse.
         */
        private fun percentDecode(value: String): String? = try {
            URLDecoder.decode(value, "UTF-8")
        } catch (error: IllegalArgumentException) {
            null
        } catch (error: UnsupportedEncodingException) {
            null
        }

        private const val PARAM_CHECKOUT = "checkout"
        private const val PARAM_STATUS = "status"
    }
}
