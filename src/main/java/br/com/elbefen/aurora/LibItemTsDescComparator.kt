package br.com.elbefen.aurora

import kotlin.comparisons.compareValues

internal class LibItemTsDescComparator : Comparator<LibItem> {
    /**
     * Arguments are swapped, so the newest ts comes first.
     */
    override fun compare(a: LibItem, b: LibItem): Int = compareValues(b.ts, a.ts)
}
