/*
 * Delegates to the wrapped comparator; when that reports equality, ascending key comparison
 * decides the order instead.
 */
package br.com.elbefen.aurora

class OldestThenByKey(private val first: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.key, b.key)
    }
}
