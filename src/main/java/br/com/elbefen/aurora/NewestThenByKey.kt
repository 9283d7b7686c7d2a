/*
 * Sorts by the wrapped comparator, then breaks its ties with ascending key order so equal entries
 * stay deterministic.
 */
package br.com.elbefen.aurora

class NewestThenByKey(private val first: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.key, b.key)
    }
}
