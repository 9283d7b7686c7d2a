/*
 * Zero-argument callback whose invocation does nothing and returns Unit.
 */
package br.com.elbefen.aurora

internal object ResumeContinueNoOp : () -> Unit {
    override fun invoke() {
    }
}
