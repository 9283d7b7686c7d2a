/*
 * Singleton predicate over an Int key that returns false for every value.
 */
package br.com.elbefen.aurora

internal object FalseKeyPredicate : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean = false
}
