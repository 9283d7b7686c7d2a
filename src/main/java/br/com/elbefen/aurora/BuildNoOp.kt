/*
 * Singleton no-argument callback whose invoke does nothing and returns Unit.
 */
package br.com.elbefen.aurora

internal object BuildNoOp : Function0<Unit> {
    override fun invoke() {}
}
