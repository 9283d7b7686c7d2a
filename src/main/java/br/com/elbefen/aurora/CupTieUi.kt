/*
 * Two teams, their legs, nullable per-side numbers, an optional winner.
 */
package br.com.elbefen.aurora

class CupTieUi(
    val a: CupTeamUi,
    val b: CupTeamUi,
    val legs: List<CupLegUi>,
    val aggA: Int?, val aggB: Int?,
    val penA: Int?, val penB: Int?,
    val winner: String?,
    val decided: Boolean,
)
