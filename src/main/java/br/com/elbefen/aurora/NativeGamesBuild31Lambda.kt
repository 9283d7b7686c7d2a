package br.com.elbefen.aurora

/**
 * Accepts any Int, including negative values, and ignores it.
 */
internal object NativeGamesBuild31Lambda : (Int) -> Unit {
    override fun invoke(p0: Int) {}
}
