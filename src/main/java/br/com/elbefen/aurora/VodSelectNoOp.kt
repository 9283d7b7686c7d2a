/*
 * Singleton Int callback that ignores its argument and returns Unit.
 */
package br.com.elbefen.aurora

internal object VodSelectNoOp : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
