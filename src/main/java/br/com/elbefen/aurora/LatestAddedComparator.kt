package br.com.elbefen.aurora

import kotlin.comparisons.compareValues

internal class LatestAddedComparator : Comparator<NativeMovies.Mv> {
    /**
     * Arguments are swapped, so larger added values sort first.
     */
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(b.added, a.added)
}
