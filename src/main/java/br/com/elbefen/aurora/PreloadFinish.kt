/*
 * Each call decrements the shared pending count; only the call reaching exactly zero schedules
 * done via games.a.runOnUiThread.
 */
package br.com.elbefen.aurora

import java.util.concurrent.atomic.AtomicInteger

internal class PreloadFinish(
    private val pending: AtomicInteger,
    private val games: NativeGames,
    private val done: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (pending.decrementAndGet() == 0) {
            games.a.runOnUiThread { done() }
        }
    }
}
