/*
 * Orders movies by key descending, swapping arguments to reverse order.
 */
package br.com.elbefen.aurora

class ByKeyDescending : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(b.key, a.key)
}
