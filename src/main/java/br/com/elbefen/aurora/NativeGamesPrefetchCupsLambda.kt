package br.com.elbefen.aurora

/**
 * Does nothing when invoked and returns immediately.
 */
internal object NativeGamesPrefetchCupsLambda : () -> Unit {
    override fun invoke() {}
}
