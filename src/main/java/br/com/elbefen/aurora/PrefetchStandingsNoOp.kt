/*
 * Zero-argument function object; calling it has no effect at all.
 */
package br.com.elbefen.aurora

internal object PrefetchStandingsNoOp : () -> Unit {
    override fun invoke() {}
}
