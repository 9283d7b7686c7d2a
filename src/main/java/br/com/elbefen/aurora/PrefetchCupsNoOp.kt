/*
 * Zero-argument function object whose invoke does nothing when called.
 */
package br.com.elbefen.aurora

internal object PrefetchCupsNoOp : () -> Unit {
    override fun invoke() {}
}
