/*
 * An immutable record of one match: league data, start value, state, clock, channels, a nullable
 * score pair and both teams.
 */
package br.com.elbefen.aurora

class Match(
    val id: String, val leagueCode: String, val league: String, val leagueLogo: String?,
    val round: String?, val start: Long, val state: String, val label: String,
    val clock: String?, val period: Int, val channels: List<GChannel>,
    val score: Pair<Int, Int>?, val home: Team, val away: Team
)
