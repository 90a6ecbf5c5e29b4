/*
 * Tracks one checkout launch as two flags: launching sets awaiting, a pause while awaiting is
 * recorded, and the first redirect result or post-pause resume clears both.
 */
package lk.payments.sdk

internal class CheckoutFlowState {

    var isAwaiting: Boolean = false
        private set

    var pausedSinceLaunch: Boolean = false
        private set

    fun launched() {
        isAwaiting = true
        pausedSinceLaunch = false
    }

    fun launchAborted() {
        clear()
    }

    fun paused() {
        if (isAwaiting) pausedSinceLaunch = true
    }

    fun redirected(result: CheckoutResult?): CheckoutResult? {
        if (result != null) clear()
        return result
    }

    fun resumed(): CheckoutResult? {
        // A resume with no pause recorded since launch yields nothing, so only a trip away and
        // back ends the launch.
        if (!isAwaiting || !pausedSinceLaunch) return null
        clear()
        return CheckoutResult.DISMISSED
    }

    fun restoreAwaiting() {
        isAwaiting = true
        pausedSinceLaunch = true
    }

    private fun clear() {
        isAwaiting = false
        pausedSinceLaunch = false
    }
}
