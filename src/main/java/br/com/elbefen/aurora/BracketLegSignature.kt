/*
 * Joins a leg's state with both score fields; a missing score appears as "null".
 */
package br.com.elbefen.aurora

internal object BracketLegSignature : (CupLegUi) -> CharSequence {
    override fun invoke(l: CupLegUi): CharSequence =
        l.state + l.sh + l.sa
}
