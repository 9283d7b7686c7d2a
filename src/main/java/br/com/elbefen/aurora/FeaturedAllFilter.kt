/*
 * Predicate that accepts every movie, so no featured entries are excluded.
 */
package br.com.elbefen.aurora

internal object FeaturedAllFilter : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = true
}
