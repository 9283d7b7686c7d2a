package br.com.elbefen.aurora

internal class NativeGamesPreloadLambda1(
    private val finish: () -> Unit,
) : () -> Unit {
    /**
     * Each invocation calls finish once more, with no other work.
     */
    override fun invoke() {
        finish()
    }
}
