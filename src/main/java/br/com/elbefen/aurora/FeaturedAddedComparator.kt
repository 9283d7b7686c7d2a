package br.com.elbefen.aurora

import kotlin.comparisons.compareValues

internal class FeaturedAddedComparator : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int {
        // Arguments are swapped, so larger added values sort first.
        return compareValues(b.added, a.added)
    }
}
