package br.com.elbefen.aurora

import kotlin.comparisons.compareValues

internal class LatestThenByRating(private val base: Comparator<NativeMovies.Mv>) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        val r = base.compare(a, b)
        // Ties under base fall back to the higher ratingNum first.
        return if (r != 0) r else compareValues(b.ratingNum, a.ratingNum)
    }
}
