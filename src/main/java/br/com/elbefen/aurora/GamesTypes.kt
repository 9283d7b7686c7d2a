/*
 * Holds plain data types for lineups, match statistics and standings, turns a JSON array into
 * standings rows, and draws a standings table. parseStandRows maps each JSON object to a StandR.
 * StandingsUi.table turns a StandSection into an optional title, a header line and one line per
 * row, all built with NativeTv's text and px helpers.
 */
package br.com.elbefen.aurora

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray

/** Escalação de um time: esquema, titulares e reservas. */
class Side(val formation: String, val starters: List<LineupPlayer>, val subs: List<LineupPlayer>)

/** Uma estatística da partida (mandante × visitante). */
class StatR(val label: String, val home: Double, val away: Double, val percent: Boolean)

/** Uma linha da classificação. [zone]: "promo", "releg" ou vazio. */
class StandR(
    val pos: Int, val team: String, val logo: String, val played: Int, val wins: Int, val draws: Int,
    val losses: Int, val goalDiff: Int, val points: Int, val form: String, val zone: String,
)

/** Uma tabela da competição (ex.: "Grupo A"). */
class StandSection(val name: String, val rows: List<StandR>)

/**
 * A null array gives an empty list. Missing fields become 0 or an empty string through optInt and
 * optString, while getJSONObject throws if an entry is not an object.
 */
fun parseStandRows(a: JSONArray?): List<StandR> = a?.let {
    (0 until it.length()).map { i ->
        val r = it.getJSONObject(i)
        StandR(r.optInt("pos"), r.optString("team"), r.optString("logo"), r.optInt("played"), r.optInt("wins"),
            r.optInt("draws"), r.optInt("losses"), r.optInt("goalDiff"), r.optInt("points"), r.optString("form"), r.optString("zone"))
    }
} ?: emptyList()

/** Tabela de classificação: posição com faixa de zona, time, números e a forma recente. */
object StandingsUi {
    // Colors for the zone strip; GRAY is also the header line's strip color.
    val GREEN = 0xFF3DDC84.toInt()
    val RED = 0xFFEF4444.toInt()
    val GRAY = 0xFF9AA0BC.toInt()

    fun table(tv: NativeTv, s: StandSection): View = LinearLayout(tv.activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(tv.px(16), tv.px(12), tv.px(16), tv.px(12))
        setBackgroundColor(GamesTheme.AREA)
        if (s.name.isNotEmpty()) addView(tv.text(s.name, 24, tv.accent, true))
        // The header labels follow the order of the values at the next line: points, played, wins,
        // draws, losses, goal difference.
        addView(line(tv, "#", "Time", listOf("P", "J", "V", "E", "D", "SG"), "", tv.muted, GRAY))
        for (r in s.rows) addView(line(tv, "${r.pos}", r.team,
            listOf(r.points, r.played, r.wins, r.draws, r.losses, r.goalDiff).map { "$it" }, r.form, 0xFFFFFFFF.toInt(),
            when (r.zone) { "promo" -> GREEN; "releg" -> RED; else -> 0 }))
    }

    // One line holds a zone strip, the position, the team name taking the remaining width, each
    // number in a fixed 56 px column with the first one (points) bold, and the form dots.
    private fun line(tv: NativeTv, pos: String, team: String, nums: List<String>, form: String, color: Int, zone: Int) =
        LinearLayout(tv.activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, tv.px(4), 0, tv.px(4))
            addView(View(tv.activity).apply { setBackgroundColor(zone) }, LinearLayout.LayoutParams(tv.px(4), tv.px(28)))
            addView(tv.text(pos, 20, color).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(tv.px(44), -2))
            addView(tv.text(team, 20, color).apply { isSingleLine = true }, LinearLayout.LayoutParams(0, -2, 1f))
            nums.forEachIndexed { i, n ->
                addView(tv.text(n, 20, color, i == 0).apply { gravity = Gravity.CENTER; if (i == 0) typeface = Typeface.DEFAULT_BOLD },
                    LinearLayout.LayoutParams(tv.px(56), -2))
            }
            addView(FormDots(tv.activity, tv).apply { this.form = form }, LinearLayout.LayoutParams(tv.px(150), tv.px(24)))
        }
}
