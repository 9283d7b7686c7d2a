/*
 * Callback with no arguments that does nothing when invoked.
 */
package br.com.elbefen.aurora

internal object DetailNoOp : () -> Unit {
    override fun invoke() {
    }
}
