/*
 * Forwards every invocation straight to the wrapped finish callback, nothing more.
 */
package br.com.elbefen.aurora

internal class PreloadDayDone(
    private val finish: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        finish()
    }
}
