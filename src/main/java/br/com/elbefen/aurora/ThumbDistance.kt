package br.com.elbefen.aurora

// Orders thumbnail indices (10 s apart) by their distance from centerMs
class ThumbDistance(private val centerMs: Long) : Comparator<Int> {
    /**
     * Index 3 is 30000 ms: 2000 from centerMs 32000, beating index 4.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(
        kotlin.math.abs(a * 10_000L - centerMs),
        kotlin.math.abs(b * 10_000L - centerMs)
    )
}
