/*
 * Orders movies by key in natural ascending order via compareValues.
 */
package br.com.elbefen.aurora

class ByKeyAscending : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(a.key, b.key)
}
