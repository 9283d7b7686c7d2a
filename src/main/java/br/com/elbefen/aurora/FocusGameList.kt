package br.com.elbefen.aurora

internal class FocusGameList(
    private val games: NativeGames,
) : () -> Unit {
    /**
     * Moves focus to gameList of the captured NativeGames on each call.
     */
    override fun invoke() {
        games.gameList.requestFocus()
    }
}
