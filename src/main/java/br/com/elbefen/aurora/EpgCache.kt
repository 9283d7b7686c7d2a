package br.com.elbefen.aurora

import android.os.Handler
import android.os.Looper

/**
 * Programme cache per stream for the visible channels. Requests are
 * coalesced, and each id is asked for again at most every 8 minutes.
 */
class EpgCache(
    private val request: (ids: List<String>) -> Unit,
    private val onChange: () -> Unit,
) {
    private val map = HashMap<String, List<Prog>>()
    private val askedAt = HashMap<String, Long>()
    private val pending = LinkedHashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    private val flush = Runnable {
        if (pending.isEmpty()) return@Runnable
        // Snapshot before clearing, so ids wanted while request() runs start a new batch.
        val ids = pending.toList()
        pending.clear()
        request(ids)
    }

    fun want(id: String) {
        val last = askedAt[id]
        val now = System.currentTimeMillis()
        if (last != null && now - last < 8L * 60_000) return  // fresh enough
        // Stamped when queued, not when answered, so an id whose reply never comes waits the full
        // 8 minutes.
        askedAt[id] = now
        pending.add(id)
        // coalesce: ids wanted within 150 ms of each other go out in one request
        handler.removeCallbacks(flush)
        handler.postDelayed(flush, 150)
    }

    fun put(id: String, programs: List<Prog>) {
        map[id] = programs
        onChange()
    }

    /**
     * Start is inclusive and end exclusive; when programmes overlap, the first in list order wins.
     */
    fun now(id: String, at: Long = System.currentTimeMillis()): Prog? =
        map[id]?.firstOrNull { at in it.start until it.end }

    fun next(id: String, at: Long = System.currentTimeMillis()): Prog? =
        map[id]?.filter { it.start >= at }?.minByOrNull { it.start }

    fun all(id: String): List<Prog> = map[id].orEmpty()

    /** Drop everything. */
    fun clear() { map.clear(); askedAt.clear(); pending.clear() }
}
