/*
 * Holds one client's negotiated protocol version and name, along with a counter of that session's
 * calls.
 */
package app.agent

import java.util.concurrent.atomic.AtomicInteger

/**
 * One client's session.
 *
 * @param id the session id, or null for a session that is not kept.
 * @param protocol the negotiated protocol version.
 * @param clientName the client's name, as `initialize` gave it.
 */
class Session(
    val id: String?,
    val protocol: String,
    val clientName: String,
) {
    /**
     * An AtomicInteger, so that concurrent calls on one session each get a distinct, increasing
     * count.
     */
    private val hits = AtomicInteger()

    /** Counts one call that was not refused; returns the count so far. */
    fun incrementHitCount(): Int = hits.incrementAndGet()
}
