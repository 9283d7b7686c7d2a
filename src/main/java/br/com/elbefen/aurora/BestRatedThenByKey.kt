/*
 * Applies the wrapped comparator first and falls back to ascending key order only when it returns
 * zero.
 */
package br.com.elbefen.aurora

class BestRatedThenByKey(private val first: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.key, b.key)
    }
}
