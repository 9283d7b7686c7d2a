/*
 * Orders movies highest ratingNum first by comparing b before a.
 */
package br.com.elbefen.aurora

class ByRatingDescending : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(b.ratingNum, a.ratingNum)
}
