/*
 * Builds a text key from the column title and each tie's BracketTieSignature, joined with commas.
 */
package br.com.elbefen.aurora

internal object BracketColSignature : (BracketCol) -> CharSequence {
    override fun invoke(c: BracketCol): CharSequence =
        c.title + c.ties.joinToString(",", transform = BracketTieSignature)
}
