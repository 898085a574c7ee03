package es.garriren.netip.utils

import es.garriren.netip.exceptions.MaxRetryException

class WaitIncremental {
    private val timeout: Long = 300

    private fun calc_offset(iteration: Int): Long {
        // Wait grows linearly: 300 * 2i ms, so 0, 600, 1200, 1800 ms; the first wait is zero.
        return timeout * (iteration * 2).toLong()
    }

    /**
     * @param maxRuns  number of times to run and wait
     * @param ch after thread wakes up try to do the operation that `ch` describes
     * @throws MaxRetryException when `ch` still fails after `maxRuns` waits
     */
    @Throws(MaxRetryException::class)
    fun tryAtMax(maxRuns: Int, ch: () -> Boolean) {
        // A negative maxRuns returns at once without ever calling ch.
        if (maxRuns >= 0) {
            var i = 0
            while (true) {
                if (ch()) {
                    Logger.i(this, "tryAtMax", "Attempt accomplished")
                    return
                }
                try {
                    val offset = calc_offset(i)
                    Logger.i(this, "tryAtMax", "Waiting for $offset mills")
                    println("Waiting for $offset mills")
                    Thread.sleep(offset)
                } catch (e: InterruptedException) {
                    // Interruption surfaces as RuntimeException, not MaxRetryException.
                    throw RuntimeException(e)
                }
                // ch runs maxRuns + 1 times with a sleep after each failure; maxRuns 2 sleeps 0,
                // 600 and 1200 ms, then throws.
                if (i++ == maxRuns) {
                    throw MaxRetryException("Reached max attempts $maxRuns")
                }
            }
        }
    }
}
