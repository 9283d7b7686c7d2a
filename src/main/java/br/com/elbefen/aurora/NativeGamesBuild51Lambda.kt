package br.com.elbefen.aurora

/**
 * Takes one Int and discards it, with no side effects.
 */
internal object NativeGamesBuild51Lambda : (Int) -> Unit {
    override fun invoke(p0: Int) {}
}
