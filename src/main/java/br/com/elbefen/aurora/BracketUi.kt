package br.com.elbefen.aurora

/**
 * Copa em forma de chaveamento: uma coluna por fase eliminatória, na ordem
 * de `order`. Se a última fase tem um número par de jogos (mais de um), é
 * acrescentada uma coluna com os vencedores já conhecidos (ou vagas a
 * definir). Devolve também o jogo de 3º lugar, se houver.
 */
internal fun bracketColumns(phases: List<CupPhaseUi>): Pair<List<BracketCol>, CupTieUi?> {
    // Column order left to right; keys not listed are dropped.
    val order = listOf("playoffs", "round-of-32", "round-of-16", "quarterfinals", "semifinals", "final")
    val knockout = phases.filter { it.key in order && it.ties.isNotEmpty() }
        .sortedBy { order.indexOf(it.key) }
    // o 3º lugar é a fase `third-place`, fora das colunas
    val thirdTie = phases.firstOrNull { it.key == "third-place" }?.ties?.firstOrNull()
    val cols = knockout.map { BracketCol(phaseTitle(it.name), it.ties) }.toMutableList()
    // próxima fase projetada a partir dos vencedores da última coluna
    val lastKO = knockout.lastOrNull()
    // Pairs adjacent ties 2i and 2i+1: four quarterfinals give two semifinal slots; a lone final
    // adds no column.
    if (lastKO != null && lastKO.ties.size > 1 && lastKO.ties.size % 2 == 0) {
        // Placeholder for a slot whose winner is not known yet.
        val tbd = CupTeamUi("", "", true)
        cols += BracketCol(when (lastKO.ties.size / 2) {
            8 -> "Oitavas de Final"; 4 -> "Quartas de Final"; 2 -> "Semifinal"; 1 -> "Final"; else -> "Próxima fase"
        }, List(lastKO.ties.size / 2) { i ->
            CupTieUi(winnerOf(lastKO.ties[2 * i]) ?: tbd,
                winnerOf(lastKO.ties[2 * i + 1]) ?: tbd,
                emptyList(), null, null, null, null, null, false)
        }, List(lastKO.ties.size / 2) { i -> listOf(lastKO.ties[2 * i], lastKO.ties[2 * i + 1]) })
    }
    return cols to thirdTie
}

/**
 * Any winner other than "a" or "b", including null, counts as undecided.
 */
private fun winnerOf(t: CupTieUi): CupTeamUi? = when (t.winner) {
    "a" -> t.a
    "b" -> t.b
    else -> null
}
