package br.com.elbefen.aurora

internal object BuildGridNoOp12 : () -> Unit {
    /**
     * Does nothing when invoked; calling it any number of times is harmless.
     */
    override fun invoke() {
    }
}
