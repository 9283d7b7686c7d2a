/*
 * Callback that takes an Int, ignores it and does nothing.
 */
package br.com.elbefen.aurora

internal object BellFocusNoOp : (Int) -> Unit {
    override fun invoke(value: Int) {
    }
}
