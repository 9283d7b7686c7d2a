/*
 * Comparator that orders NativeTv.ArcProg entries by ascending start, using compareValues.
 */
package br.com.elbefen.aurora

internal class ProgramsOfDayOrder : java.util.Comparator<NativeTv.ArcProg> {
    override fun compare(o1: NativeTv.ArcProg, o2: NativeTv.ArcProg): Int =
        kotlin.comparisons.compareValues(o1.start, o2.start)
}
