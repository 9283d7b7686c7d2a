/*
 * Singleton Int callback that ignores its argument and does nothing.
 */
package br.com.elbefen.aurora

internal object VListSelectNoOp : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
