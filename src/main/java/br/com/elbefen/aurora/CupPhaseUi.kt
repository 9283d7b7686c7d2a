/*
 * A cup phase with its ties, its qualified teams and a pending count.
 */
package br.com.elbefen.aurora

class CupPhaseUi(
    val key: String,
    val name: String,
    val kind: String,
    val status: String,
    val ties: List<CupTieUi>,
    val qualified: List<CupTeamUi>,
    val pending: Int,
)
