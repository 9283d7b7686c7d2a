/*
 * Singleton no-argument supplier that returns false each time it is invoked.
 */
package br.com.elbefen.aurora

internal object FalseProvider : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
