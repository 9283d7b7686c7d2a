/*
 * Orders integer values largest first by comparing b against a.
 */
package br.com.elbefen.aurora

class YearDescending : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(b, a)
}
