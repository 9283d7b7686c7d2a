/*
 * Orders movies by ascending added value, smallest first.
 */
package br.com.elbefen.aurora

class ByAddedAscending : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(a.added, b.added)
}
