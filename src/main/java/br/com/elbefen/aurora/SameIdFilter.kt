/*
 * Keeps only movies whose id equals the target movie's id.
 */
package br.com.elbefen.aurora

internal class SameIdFilter(private val target: NativeMovies.Mv) : (NativeMovies.Mv) -> Boolean {
    override fun invoke(movie: NativeMovies.Mv): Boolean = movie.id == target.id
}
