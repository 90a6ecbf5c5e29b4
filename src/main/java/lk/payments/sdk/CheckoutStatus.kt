/*
 * Lists the outcomes a return redirect can report, plus DISMISSED for a launch that ended with no
 * classifiable return.
 */
package lk.payments.sdk

enum class CheckoutStatus {
    /** The return reported a successful payment. */
    SUCCEEDED,

    /** The return reported a failed payment. */
    FAILED,

    /** The return reported a canceled payment. */
    CANCELED,

    /** The return reported an expired checkout. */
    EXPIRED,

    /** No classifiable return was received; not necessarily an unpaid session. */
    DISMISSED,
}
