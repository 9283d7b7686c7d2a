/*
 * Wraps finish, so each invocation of this object just runs finish.
 */
package br.com.elbefen.aurora

internal class PreloadCupsDone(
    private val finish: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        finish()
    }
}
