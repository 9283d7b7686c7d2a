package br.com.elbefen.aurora

class OthersByStart : Comparator<Match> {
    /**
     * Same ascending start order as LiveByStart, and equal starts compare as 0.
     */
    override fun compare(a: Match, b: Match): Int = compareValues(a.start, b.start)
}
