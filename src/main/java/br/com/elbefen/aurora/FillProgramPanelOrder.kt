/*
 * Comparator that orders Prog items by ascending start, with equal starts comparing as zero.
 */
package br.com.elbefen.aurora

internal class FillProgramPanelOrder : java.util.Comparator<Prog> {
    override fun compare(o1: Prog, o2: Prog): Int =
        kotlin.comparisons.compareValues(o1.start, o2.start)
}
