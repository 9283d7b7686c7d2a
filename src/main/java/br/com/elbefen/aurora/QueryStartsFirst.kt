/*
 * Ranks keys starting with query first: booleans are swapped, so true precedes false.
 */
package br.com.elbefen.aurora

class QueryStartsFirst(private val query: String) : Comparator<NativeMovies.Mv> {
    override fun compare(a: NativeMovies.Mv, b: NativeMovies.Mv): Int = compareValues(
        b.key.startsWith(query),
        a.key.startsWith(query)
    )
}
