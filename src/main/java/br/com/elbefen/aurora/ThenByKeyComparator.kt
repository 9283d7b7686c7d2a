package br.com.elbefen.aurora

import kotlin.comparisons.compareValues

internal class ThenByKeyComparator(private val base: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val r = base.compare(a, b)
        // Ties under base fall back to ascending key, so equal items keep a fixed order.
        return if (r != 0) r else compareValues(a.key, b.key)
    }
}
