/*
 * Wraps a cup's phases and feeds bracketColumns every phase from the first "groups" or "league"
 * phase onward, or all phases if none.
 */
package br.com.elbefen.aurora

class CupUi(val phases: List<CupPhaseUi>) {

    val group: CupPhaseUi?
        get() = phases.firstOrNull { it.kind == "groups" || it.kind == "league" }

    fun bracket(): Pair<List<BracketCol>, CupTieUi?> {
        val g = group
        val taken = if (g != null) phases.drop(phases.indexOf(g)) else phases
        return bracketColumns(taken)
    }
}
