/*
 * Bundles a match detail result: a found flag, two optional sides, incident and stat lists,
 * standings, venue facts and an optional h2h.
 */
package br.com.elbefen.aurora

class Detail(
    val found: Boolean,
    val lineupStatus: String,
    val incidents: List<Incident>,
    val home: Side?,
    val away: Side?,
    val stats: List<StatR>,
    val standings: List<StandSection>,
    val weather: String, val attendance: Int, val venue: String, val referee: String,
    val h2h: H2h? = null,
)
