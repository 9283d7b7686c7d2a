/*
 * Keeps movies with ratingNum of 6.5 or more, inclusive.
 */
package br.com.elbefen.aurora

internal object WellRatedFilter : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = movie.ratingNum >= 6.5
}
