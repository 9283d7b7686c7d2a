/*
 * Orders Match values by ascending start, comparing them with compareValues.
 */
package br.com.elbefen.aurora

class LiveByStart : Comparator<Match> {
    override fun compare(a: Match, b: Match): Int = compareValues(a.start, b.start)
}
