/*
 * Predicate with no arguments that returns false on every call.
 */
package br.com.elbefen.aurora

internal object ItemUpNotConsumed : () -> Boolean {
    override fun invoke(): Boolean = false
}
