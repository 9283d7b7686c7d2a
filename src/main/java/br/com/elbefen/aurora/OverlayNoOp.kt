/*
 * Singleton no-argument callback whose invoke does nothing and returns Unit.
 */
package br.com.elbefen.aurora

internal object OverlayNoOp : Function0<Unit> {
    override fun invoke() {}
}
