/*
 * Checks how CheckoutResult parses a return URI into a status and checkout id for a given scheme.
 * Each known status word maps to its enum, and any URI not shaped exactly right yields null.
 */
package lk.payments.sdk

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutResultTest {

    @Test
    fun classifiesEachStatus() {
        mapOf(
            "succeeded" to CheckoutStatus.SUCCEEDED,
            "failed" to CheckoutStatus.FAILED,
            "canceled" to CheckoutStatus.CANCELED,
            "expired" to CheckoutStatus.EXPIRED,
        ).forEach { (value, status) ->
            assertEquals(
                CheckoutResult(status, "chk_a1"),
                CheckoutResult.fromUri(Uri.parse("myapp://return?checkout=chk_a1&status=$value"), "myapp"),
            )
        }
        // Any scheme case, percent-decoded names and values, unknown parameters skipped.
        assertEquals(
            CheckoutResult(CheckoutStatus.SUCCEEDED, "chk_b2"),
            CheckoutResult.fromUrl("MyApp://return?x&%63heckout=chk%5Fb2&status=succe%65ded&", "myapp"),
        )
    }

    @Test
    fun returnsNullForAnythingElse() {
        // Rejected in turn: a wrong scheme, no //, no query, a missing or uppercase checkout id,
        // and a capitalised, missing or valueless status. Repeated parameters are rejected even
        // with equal values, and so is a broken percent escape.
        listOf(
            "other://return?checkout=chk_a1&status=failed",
            "myapp:return?checkout=chk_a1&status=failed",
            "myapp://return",
            "myapp://return?status=failed",
            "myapp://return?checkout=chk_A1&status=failed",
            "myapp://return?checkout=chk_a1&status=Succeeded",
            "myapp://return?checkout=chk_a1",
            "myapp://return?checkout=chk_a1&status",
            "myapp://return?checkout=chk_a1&checkout=chk_a1&status=failed",
            "myapp://return?checkout=chk_a1&status=failed&status=failed",
            "myapp://return?checkout=chk_a1&status=failed&%zz=1",
        ).forEach { assertNull(it, CheckoutResult.fromUrl(it, "myapp")) }
        assertNull(CheckoutResult.fromUri(null, "myapp"))
    }
}
