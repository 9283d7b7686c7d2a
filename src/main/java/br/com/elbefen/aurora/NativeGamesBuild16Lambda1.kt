package br.com.elbefen.aurora

internal class NativeGamesBuild16Lambda1(
    private val it: NativeGames,
) : () -> Unit {
    /**
     * Moves focus to guideRv of the captured NativeGames on each call.
     */
    override fun invoke() {
        it.guideRv.requestFocus()
    }
}
