package br.com.elbefen.aurora

import kotlin.jvm.internal.Ref

internal class EpisodeStep(
    private val gen: Int,
    private val movies: NativeMovies,
    private val list: List<NativeMovies.Ep>,
    private val next: Ref.IntRef,
    private val primaryId: String,
) : Runnable {

    override fun run() {
        // A newer epGen or leaving series mode stops this pass and all later reposts.
        if (gen != movies.epGen || !movies.series) return
        // Adds up to three rows per pass, then reposts itself for the rest
        val end = minOf(list.size, next.element + 3)
        while (next.element < end) {
            val i = next.element
            next.element += 1
            addRow(movies, primaryId, list[i])
        }
        if (next.element < list.size) {
            movies.handler.post(this)
        }
    }
}
