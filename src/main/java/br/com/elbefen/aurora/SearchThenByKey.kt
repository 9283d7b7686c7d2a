/*
 * Uses the wrapped comparator's result unless it is zero, in which case movies fall back to
 * ascending key order.
 */
package br.com.elbefen.aurora

class SearchThenByKey(private val first: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.key, b.key)
    }
}
