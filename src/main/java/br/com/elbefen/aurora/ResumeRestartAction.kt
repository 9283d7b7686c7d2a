package br.com.elbefen.aurora

/**
 * Invoking this has no effect.
 */
internal object ResumeRestartAction : () -> Unit {
    override fun `invoke`() { }
}
