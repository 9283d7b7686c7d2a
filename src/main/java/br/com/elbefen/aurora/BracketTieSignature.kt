/*
 * Joins both team names, the winner, aggregate A, penalties A and every leg's BracketLegSignature.
 */
package br.com.elbefen.aurora

internal object BracketTieSignature : (CupTieUi) -> CharSequence {
    override fun invoke(t: CupTieUi): CharSequence =
        t.a.name + t.b.name + t.winner + t.aggA + t.penA +
                t.legs.joinToString("", transform = BracketLegSignature)
}
