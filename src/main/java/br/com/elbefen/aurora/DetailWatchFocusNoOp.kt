/*
 * Callback that takes an Int, ignores it and does nothing.
 */
package br.com.elbefen.aurora

internal object DetailWatchFocusNoOp : (Int) -> Unit {
    override fun invoke(p0: Int) {}
}
