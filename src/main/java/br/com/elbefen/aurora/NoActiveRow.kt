/*
 * Singleton supplier that returns -2 as the active row on every call.
 */
package br.com.elbefen.aurora

internal object NoActiveRow : Function0<Int> {
    override fun invoke(): Int = -2
}
