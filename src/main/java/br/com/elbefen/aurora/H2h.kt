package br.com.elbefen.aurora

/** Retrospecto direto entre os dois times. */
class H2h(
    val homeWins: Int,
    val awayWins: Int,
    val draws: Int,
    val games: List<H2hGameR>,
    val homeForm: List<H2hFormR>,   // forma recente do mandante
    val awayForm: List<H2hFormR>,   // forma recente do visitante
)
