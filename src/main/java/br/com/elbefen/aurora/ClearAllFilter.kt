/*
 * Movie predicate that accepts every movie, leaving lists unfiltered.
 */
package br.com.elbefen.aurora

internal object ClearAllFilter : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = true
}
