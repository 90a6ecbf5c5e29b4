/*
 * Runs one hosted-checkout launch from an Activity: launch opens the URL and registers a watcher
 * on the Application, and that watcher's pause callbacks feed a CheckoutFlowState. handleRedirect
 * or onResume then ends the launch with at most one result, clearing the state and unregistering
 * the watcher, so the other call returns null. Only the awaiting flag is carried across process
 * death.
 */
package lk.payments.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Opens the hosted checkout and classifies the return redirect.
 *
 * @param returnScheme The custom scheme of the return redirect. Matched case-insensitively.
 *   While a launch is in flight the launcher also returns [CheckoutResult.DISMISSED] when
 *   the host Activity resumes after pausing without a classifiable return.
 * @param toolbarColor Optional toolbar color passed to [PaymentsLkCheckout.open]. Pass
 *   `null` to accept the system default.
 *
 * Open at most one checkout at a time. A launch in flight ends with at most one result:
 * from [handleRedirect] or, absent a return link, from [onResume].
 *
 * Pass the same instance to [saveInstanceState] and [restoreInstanceState] so a launch
 * in flight survives process death.
 */
class CheckoutLauncher @JvmOverloads constructor(
    private val returnScheme: String,
    private val toolbarColor: Int? = null,
) {

    private val state = CheckoutFlowState()
    /**
     * Non-null only while a launch is watched; stopWatching is the one place it is unregistered
     * and cleared.
     */
    private var pauseWatcher: PauseWatcher? = null

    init {
        require(returnScheme.isNotBlank()) { "returnScheme must not be blank." }
    }

    /** Whether a launched checkout is still awaiting its return. */
    val isAwaitingResult: Boolean
        get() = state.isAwaiting

    /**
     * Open the hosted checkout URL through [PaymentsLkCheckout.open] and start watching
     * [activity] for a pause. If opening throws, the launch is abandoned and the
     * exception rethrown.
     *
     * @throws IllegalArgumentException if [checkoutUrl] is not https (or http on a local
     *   development host).
     */
    fun launch(activity: Activity, checkoutUrl: String) {
        require(PaymentsLkCheckout.isAllowedCheckoutUrl(checkoutUrl)) {
            "Refusing to open a checkout URL that is not https (or http on a local development host)."
        }
        stopWatching() // A relaunch replaces any earlier watcher.
        val watcher = PauseWatcher(activity)
        // Registered before the checkout is opened, so a pause of the host Activity that follows
        // opening is observed.
        watcher.register()
        pauseWatcher = watcher
        // Resets pausedSinceLaunch, so a pause from an earlier launch cannot end this one.
        state.launched()
        try {
            PaymentsLkCheckout.open(activity, checkoutUrl, toolbarColor)
        } catch (e: RuntimeException) {
            // The launch failed, so nothing is awaited anymore.
            state.launchAborted()
            // Removes the watcher just registered, so a failed launch leaves no callback on the
            // Application.
            stopWatching()
            throw e
        }
    }

    /**
     * Classify the data of [intent] as a return redirect on [returnScheme]. Returns the
     * result, or null when the intent carries no classifiable return. A recognized return
     * ends the awaiting launch, so a later [onResume] stays inert.
     */
    fun handleRedirect(intent: Intent?): CheckoutResult? =
        state.redirected(CheckoutResult.fromUri(intent?.data, returnScheme))?.also { stopWatching() }

    /**
     * End an awaiting launch that received no classifiable return after the host Activity
     * paused. Returns [CheckoutResult.DISMISSED], meaning only that no return was received;
     * it is not proof of a cancel or an unpaid session. Returns null when no launch is
     * awaiting or the Activity has not paused since the launch. Call it from
     * `Activity.onResume`.
     */
    fun onResume(): CheckoutResult? =
        state.resumed()?.also { stopWatching() }

    /** Persist whether a launch is awaiting its return. */
    fun saveInstanceState(outState: Bundle) {
        // The pause flag is not saved because restoreAwaiting always assumes a pause happened.
        outState.putBoolean(KEY_AWAITING, state.isAwaiting)
    }

    /**
     * Restore the awaiting launch saved by [saveInstanceState]. It is treated as already
     * paused, so the next [onResume] without a return yields [CheckoutResult.DISMISSED].
     */
    fun restoreInstanceState(savedInstanceState: Bundle?) {
        // A missing bundle or key reads as false and leaves the current state untouched rather
        // than clearing it.
        if (savedInstanceState?.getBoolean(KEY_AWAITING, false) == true) {
            state.restoreAwaiting()
        }
    }

    /**
     * With no watcher it does nothing, so redirect, resume, destroy and relaunch can all call it.
     */
    private fun stopWatching() {
        pauseWatcher?.unregister()
        pauseWatcher = null
    }

    /** Records that the launching Activity paused, and stops watching once it is destroyed. */
    private inner class PauseWatcher(activity: Activity) : Application.ActivityLifecycleCallbacks {

        private val application: Application = activity.application
        /**
         * Weak, so the Application-registered watcher does not keep a destroyed Activity
         * reachable; once collected, no callback matches.
         */
        private val target: WeakReference<Activity> = WeakReference(activity)

        fun register() = application.registerActivityLifecycleCallbacks(this)

        fun unregister() = application.unregisterActivityLifecycleCallbacks(this)

        override fun onActivityPaused(activity: Activity) {
            // Identity comparison limits this to the launching instance; a recreated Activity is a
            // different object and its pauses are ignored.
            if (activity === target.get()) state.paused()
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Stops only if this is still the current watcher, so it never unregisters a newer
            // one; the awaiting state is left as it is.
            if (activity === target.get() && pauseWatcher === this) stopWatching()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }

    private companion object {
        /**
         * Namespaced by class name to avoid clashing with the host's own saved keys.
         */
        const val KEY_AWAITING = "lk.payments.sdk.CheckoutLauncher.awaiting"
    }
}
