/*
 * Orders movies by added value descending, largest first; rating is ignored.
 */
package br.com.elbefen.aurora

class WellRatedAddedDescending : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(b.added, a.added)
}
