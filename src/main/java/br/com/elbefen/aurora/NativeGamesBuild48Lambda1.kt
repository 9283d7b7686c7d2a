package br.com.elbefen.aurora

internal class NativeGamesBuild48Lambda1(
    private val it: NativeGames,
) : () -> Unit {
    override fun invoke() {
        // A negative sideIdx, such as -1, selects the first item, index 0.
        it.sideVl.select(it.sideIdx.coerceAtLeast(0))
    }
}
