/*
 * Selects games.sideIdx in games.sideVl, turning a negative index into zero.
 */
package br.com.elbefen.aurora

internal class SelectSideItem(
    private val games: NativeGames,
) : () -> Unit {
    override fun invoke() {
        games.sideVl.select(games.sideIdx.coerceAtLeast(0))
    }
}
