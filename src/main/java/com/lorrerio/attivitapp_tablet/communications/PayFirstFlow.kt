/*
 * Holds the single pay-first pending the tablet is working on, plus the moment the last one ended
 * with a customer, as shared state behind this object's monitor. start opens tracking,
 * screenOpened marks it, and one of endWithoutCustomer, endIfNeverOpened or endWithCustomer closes
 * it; only the first two emit a close-transaction. expectsReceiptFeedback and originVia read that
 * state for callers deciding how to treat receipts and what origin to announce.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.content.Context

import com.google.gson.Gson
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.Socket.PayFirstPending

/**
 * Tracks the pay-first pending shown on the tablet: its pending_id, amount, coins, countdown, and
 * whether the payment screen was opened for it.
 *
 *  - [endWithoutCustomer] -> drops the pending and sends a close-transaction (done:false) for it.
 *  - [endIfNeverOpened] -> that, but only while that pending's screen was never opened.
 *  - [endWithCustomer] -> drops the pending without sending anything and starts the receipt
 *    feedback window.
 *
 * [expectsReceiptFeedback] is true while a pending is active, and for a short window after one
 * ended with a customer.
 */
object PayFirstFlow {

    /**
     * The active pending: the pending_id used to close the transaction, the amount/coins, the
     * countdown, when tracking started, and [screenOpened], set once the payment screen is opened
     * for it. [welcomeCoins] may be null.
     */
    data class Active(
        val pendingId: String,
        val amount: Double,
        val coins: Int,
        val welcomeCoins: Int?,
        val countdownSeconds: Int,
        val startedAtMillis: Long,
        val screenOpened: Boolean = false
    )

    // A pending older than this no longer blocks a new one from starting. Ages are measured with
    // the monotonic clock, so changes of the system clock don't affect them.
    internal const val MAX_AGE_MILLIS = 300_000L

    // Receipt feedback keeps being expected this long after a pending ended with a customer.
    internal const val RECEIPT_FEEDBACK_WINDOW_MILLIS = 15_000L

    // Monotonic time in milliseconds; replaceable.
    internal var clock: () -> Long = { System.nanoTime() / 1_000_000 }

    // Set when a pending ends with a customer: the feedback window is measured from it.
    private var endedWithCustomerAt: Long? = null

    // Read-then-write sequences are serialized on this object's monitor; the outbound send
    // always happens outside the lock (see endWithoutCustomer).
    @get:Synchronized
    var current: Active? = null
        /**
         * Writes go only through this object's synchronized methods, so outside callers can read
         * the pending but never replace it.
         */
        private set

    /**
     * Reads current under the same monitor the writers hold.
     */
    @get:Synchronized
    val isActive: Boolean get() = current != null

    /**
     * Starts tracking only when nothing is live, or when the live pending is older than
     * [MAX_AGE_MILLIS].
     *
     * @return true when the tracking was started by this call.
     */
    @Synchronized
    fun start(pending: PayFirstPending): Boolean {
        val now = clock()
        val existing = current
        // Example: with a pending started at 10_000 ms, a call at 200_000 sees an age of 190_000,
        // below 300_000, and returns false; at 310_000 the age equals MAX_AGE_MILLIS, so the old
        // pending is replaced.
        if (existing != null && now - existing.startedAtMillis < MAX_AGE_MILLIS) {
            return false
        }
        // A stale pending is overwritten here without any close-transaction being sent for it;
        // screenOpened starts false.
        current = Active(
            pending.pending_id,
            pending.amount,
            pending.coins,
            pending.welcome_coins,
            pending.countdown_seconds,
            now
        )
        // A new pending resets the feedback window.
        endedWithCustomerAt = null
        return true
    }

    /**
     * Records that the payment screen was opened for [pendingId]. Ignored when no pending is
     * active or the active one is a different pending.
     */
    @Synchronized
    fun screenOpened(pendingId: String) {
        val active = current ?: return
        if (active.pendingId == pendingId) {
            // Active is immutable, so the flag is set by replacing current with a copy.
            current = active.copy(screenOpened = true)
        }
    }

    /**
     * Drops the active pending and sends a close-transaction (done:false) for it through [send].
     *
     * @return whether an active pending existed.
     */
    fun endWithoutCustomer(send: (String) -> Unit): Boolean {
        // Detach under the lock so only one caller ever sends the close-transaction for a given
        // pending; the send itself happens outside the lock.
        val active = synchronized(this) {
            val detached = current
            current = null
            detached
        } ?: return false
        // The payload is built from the detached value, so a start that runs meanwhile cannot
        // change which pending_id is closed; endedWithCustomerAt is left untouched, so no feedback
        // window opens.
        send(Gson().toJson(CloseTransaction(false, active.pendingId)))
        return true
    }

    /** Sends the close-transaction through the [TabletDataHandler]. */
    fun endWithoutCustomer(context: Context): Boolean =
        endWithoutCustomer { TabletDataHandler.getInstance(context).sendData(it) }

    /**
     * Ends the pending only if [pendingId] is still the active one and its screen was never opened,
     * so a late callback cannot close a newer pending.
     */
    fun endIfNeverOpened(pendingId: String, send: (String) -> Unit): Boolean {
        // The check and the detach are one critical section; the send happens outside the lock.
        val detached = synchronized(this) {
            val active = current
            // Example: with pending "A" active and unopened, endIfNeverOpened("A") goes on to
            // close it, while "B", or "A" after screenOpened("A"), returns false without sending.
            if (active != null && active.pendingId == pendingId && !active.screenOpened) {
                current = null
                active
            } else null
        } ?: return false
        send(Gson().toJson(CloseTransaction(false, detached.pendingId)))
        return true
    }

    /**
     * A customer came over: drops the tracking without sending anything and stamps the start of
     * the receipt feedback window.
     */
    @Synchronized
    fun endWithCustomer() {
        // Returning early when nothing is active keeps any earlier endedWithCustomerAt, so an
        // existing window is neither extended nor restarted.
        if (current == null) return
        current = null
        endedWithCustomerAt = clock()
    }

    /**
     * Whether receipt feedback is expected: while a pending is active, and for
     * [RECEIPT_FEEDBACK_WINDOW_MILLIS] after one ended with a customer. Does not require
     * [Active.screenOpened].
     */
    @Synchronized
    fun expectsReceiptFeedback(): Boolean {
        if (current != null) return true
        val since = endedWithCustomerAt ?: return false
        // Example: ended with a customer at 50_000 ms; at 65_000 the difference equals 15_000 and
        // this still returns true, at 65_001 it returns false. A later start clears the stamp.
        return clock() - since <= RECEIPT_FEEDBACK_WINDOW_MILLIS
    }

    /** Drops all tracking and restores the default clock. */
    @Synchronized
    internal fun reset() {
        current = null
        endedWithCustomerAt = null
        // Putting back the default clock undoes any replacement made through the internal var, so
        // later checks measure monotonic time again.
        clock = { System.nanoTime() / 1_000_000 }
    }

    /** Origin announced while a pay-first pending is active. */
    const val ORIGIN_VIA: String = "pay_first"

    /** [ORIGIN_VIA] while a pending is active, otherwise null. */
    @get:Synchronized
    val originVia: String? get() = if (current != null) ORIGIN_VIA else null
}
