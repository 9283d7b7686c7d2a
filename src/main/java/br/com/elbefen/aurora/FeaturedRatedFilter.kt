/*
 * Keeps movies whose ratingNum is at least 6.5; exactly 6.5 passes.
 */
package br.com.elbefen.aurora

internal object FeaturedRatedFilter : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = movie.ratingNum >= 6.5
}
