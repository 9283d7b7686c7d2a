/*
 * One leg of a cup tie between two teams, with nullable home/away number pairs.
 */
package br.com.elbefen.aurora

class CupLegUi(
    val start: Long,
    val state: String,
    val label: String,
    val leg: Int,
    val home: CupTeamUi,
    val away: CupTeamUi,
    val sh: Int?, val sa: Int?,
    val ph: Int?, val pa: Int?,
)
