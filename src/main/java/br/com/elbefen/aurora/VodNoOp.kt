package br.com.elbefen.aurora

/**
 * Vod callback that does nothing when invoked.
 */
internal object VodNoOp : Function0<Unit> {
    override fun invoke() {}
}
