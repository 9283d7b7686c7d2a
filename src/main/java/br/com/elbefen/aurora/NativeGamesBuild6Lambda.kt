package br.com.elbefen.aurora

/**
 * Calling this any number of times leaves all state unchanged.
 */
internal object NativeGamesBuild6Lambda : () -> Unit {
    override fun invoke() {}
}
