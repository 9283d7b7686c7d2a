package br.com.elbefen.aurora

/**
 * Empty callback, so invoking it changes no state at all.
 */
internal object NativeGamesBuild28Lambda : () -> Unit {
    override fun invoke() {}
}
