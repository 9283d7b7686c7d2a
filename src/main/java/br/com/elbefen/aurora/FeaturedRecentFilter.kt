/*
 * Keeps movies with yearNum at least currentYear minus one and rating at least 6.0.
 */
package br.com.elbefen.aurora

internal class FeaturedRecentFilter(private val currentYear: Int) : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = movie.yearNum >= currentYear - 1 && movie.ratingNum >= 6.0
}
