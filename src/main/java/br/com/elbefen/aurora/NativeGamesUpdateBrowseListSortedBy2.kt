package br.com.elbefen.aurora

class UpdateBrowseListSortedBy2 : Comparator<Match> {
    /**
     * Same ascending start order as UpdateBrowseListSortedBy1, and equal starts compare as 0.
     */
    override fun compare(a: Match, b: Match): Int = compareValues(a.start, b.start)
}
