/*
 * Zero-argument function object whose invoke has an empty body.
 */
package br.com.elbefen.aurora

internal object ResumeRestartNoOp : () -> Unit {
    override fun invoke() { }
}
