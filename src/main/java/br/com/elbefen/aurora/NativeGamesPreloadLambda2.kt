package br.com.elbefen.aurora

internal class NativeGamesPreloadLambda2(
    private val finish: () -> Unit,
) : () -> Unit {
    /**
     * Delegates to finish, so repeated calls reach finish repeatedly.
     */
    override fun invoke() {
        finish()
    }
}
