/*
 * Holds the identifiers of one request plus a high-water mark and a hit counter that can be
 * updated from several threads.
 */
package app.agent

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class RequestStats(
    val serverId: String?,
    val endpoint: String,
    private val method: String,
    val sessionToken: String?,
    val userAgent: String,
    private val initialHighWaterMark: Long,
) {
    private val _highWaterMark = AtomicLong(initialHighWaterMark)
    val highWaterMark: Long get() = _highWaterMark.get()

    private val _hitCount = AtomicInteger()

    /** Raises the high-water mark to [value]; it never goes down. */
    fun recordHighWaterMark(value: Long) {
        // accumulateAndGet applies max atomically, so concurrent calls keep the largest value;
        // with a mark of 10, recording 7 leaves 10 and recording 15 gives 15.
        _highWaterMark.accumulateAndGet(value, ::max)
    }
    fun incrementHitCount() {
        _hitCount.incrementAndGet()
    }
}
