package br.com.elbefen.aurora

/** Um resultado da forma recente (`homeForm`/`awayForm` do h2h). */
class H2hFormR(
    val date: String,
    val opponent: String,
    val opponentLogo: String,
    val home: Boolean,      // true = o time jogou em casa
    val goalsFor: Int,
    val goalsAgainst: Int,
    val result: String,
    val competition: String,
)
