/*
 * Function object that returns null for every string it receives.
 */
package br.com.elbefen.aurora

object NoCup : (String) -> Nothing? { override fun invoke(it: String): Nothing? = null
 }
