package br.com.elbefen.aurora

internal class DismissNextCardAction(
    private val detect: Boolean,
    private val movies: NativeMovies,
) : () -> Unit {
    override fun invoke() {
        // The counter resets even when detector is null.
        if (detect) {
            movies.detector?.dispensar()
            movies.detSeconds = 0
        } else {
            movies.nextDismissed = true
        }
    }
}
