/*
 * Turns JSON from the games feed into Match and Detail values and derives the fill of the two
 * half-time bars. parseMatch reads one game object, pulling channels, score and both teams through
 * parseMatchTeam. parseDetail assembles incidents, lineups, stats, standings and head-to-head
 * through the private helpers. Absent optional strings become null or stay empty, and absent
 * arrays become empty lists. progressOf reads the state, label, period and clock of an already
 * parsed Match, and uses minuteOf to get the minute.
 */
package br.com.elbefen.aurora

import android.graphics.Color
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read once when the file loads, from the system property "aurora.games", with the given default
 * when the property is unset.
 */
val GAMES_SITE = System.getProperty("aurora.games", "https://iptv.example")

// ---------- Tema azul (casa) / laranja (fora) / acento de estatísticas ----------
internal val HOME_C = Color.parseColor("#3B82F6")   // casa — azul
internal val AWAY_C = Color.parseColor("#F59E0B")   // fora — laranja
internal val STAT_HOME = Color.parseColor("#38BDF8") // barra das stats do mandante
internal val STAT_AWAY = Color.parseColor("#3DDC84") // barra das stats do visitante

/**
 * getJSONObject throws when the key is absent, so a game without a home or away object fails to
 * parse as a whole. An empty logo becomes null.
 */
private fun parseMatchTeam(obj: JSONObject, key: String): Team {
    val t = obj.getJSONObject(key)
    val n = t.optString("name")
    val l = t.optString("logo")
    return Team(n, if (l.isNotEmpty()) l else null)
}

// Parse de um jogo.
fun parseMatch(g: JSONObject): Match {
    val chArr = g.optJSONArray("channels")
    val lgoRaw = g.optString("leagueLogo")
    val roundRaw = g.optString("round")
    val clockRaw = g.optString("clock")
    // start uses getString plus Instant.parse, so a missing or non-ISO-8601 start throws instead
    // of defaulting. score is null when the game has no score object.
    return Match(
        id = g.optString("id"),
        leagueCode = g.optString("league"),
        league = g.optString("leagueName"),
        leagueLogo = lgoRaw.takeIf { it.isNotEmpty() },
        round = roundRaw.takeIf { it.isNotEmpty() },
        start = Instant.parse(g.getString("start")).toEpochMilli(),
        state = g.optString("state"),
        label = g.optString("label"),
        clock = clockRaw.takeIf { it.isNotEmpty() },
        period = g.optInt("period", 0),
        channels = chArr?.let { a -> (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // number is null only when the key is absent, and kind defaults to "tv".
            GChannel(c.optString("name"), if (c.has("number")) c.optInt("number") else null, c.optString("kind", "tv"))
        } } ?: emptyList(),
        score = g.optJSONObject("score")?.let { it.optInt("home") to it.optInt("away") },
        home = parseMatchTeam(g, "home"),
        away = parseMatchTeam(g, "away"),
    )
}

// Minuto numérico do relógio ("67'" / "45+2'" → 67 / 45).
fun minuteOf(clock: String?): Int =
    Regex("^(\\d+)").find(clock ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 0

// Progresso das barras ao vivo: 1.ºT 0–45 e 2.ºT 45–90 (pausa cheia enquanto Intervalo).
// Partida encerrada = as duas cheias.
fun progressOf(m: Match): Pair<Float, Float> = when {
    // The order of the branches matters: finished is checked first, and any state other than live
    // leaves both bars empty.
    m.state == "finished" -> 1f to 1f
    m.state != "live" -> 0f to 0f
    // Checked before period, so at half-time the first bar is full whatever the clock shows.
    m.label == "Intervalo" -> 1f to 0f
    // Period 0 also counts as the first half. Clock "30'" gives 30/45 ≈ 0.67, and "45+2'" gives
    // 45/45 = 1.0.
    m.period <= 1 -> (minuteOf(m.clock) / 45f).coerceIn(0f, 1f) to 0f
    // "67'" gives (67-45)/45 ≈ 0.49. A clock below 45 clamps to 0, and stoppage time like "90+3'"
    // clamps to 1.
    m.period == 2 -> 1f to ((minuteOf(m.clock) - 45) / 45f).coerceIn(0f, 1f)
    else -> 1f to 1f
}

/**
 * Returns null when there is no h2h object. The win and draw counts default to 0.
 */
private fun parseH2h(o: JSONObject?): H2h? = o?.let { h ->
    val games = h.optJSONArray("games")
    val homeWins = h.optInt("homeWins"); val awayWins = h.optInt("awayWins"); val draws = h.optInt("draws")
    val last = games?.let { a -> (0 until a.length()).map { i ->
        val x = a.getJSONObject(i)
        // Logos stay empty strings when absent, unlike team logos, which become null.
        H2hGameR(x.optString("date"), x.optString("home"), x.optString("away"), x.optInt("homeScore"), x.optInt("awayScore"), x.optString("homeLogo"), x.optString("awayLogo"), x.optString("competition"))
    } } ?: emptyList()
    // Últimas partidas de cada time antes deste confronto (opcionais).
    val hForm = parseH2hForm(h, "homeForm")
    val aForm = parseH2hForm(h, "awayForm")
    H2h(homeWins, awayWins, draws, last, hForm, aForm)
}

/**
 * A missing result defaults to "D".
 */
private fun parseH2hForm(obj: JSONObject, key: String): List<H2hFormR> {
    val a = obj.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).map { i ->
        val x = a.getJSONObject(i)
        H2hFormR(
            x.optString("date"), x.optString("opponent"), x.optString("opponentLogo"),
            x.optBoolean("home"), x.optInt("goalsFor"), x.optInt("goalsAgainst"),
            x.optString("result", "D"), x.optString("competition"),
        )
    }
}

private fun parseSidePlayers(obj: JSONObject, key: String): List<LineupPlayer> {
    val a = obj.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).map { i ->
        val p = a.getJSONObject(i)
        // x and y default to -1 when absent, number defaults to 0 and pos to "M".
        LineupPlayer(
            p.optInt("id"), p.optString("name"), p.optString("short"), p.optInt("number", 0),
            p.optString("pos", "M"), p.optBoolean("captain"), p.optDouble("x", -1.0).toFloat(), p.optDouble("y", -1.0).toFloat(),
        )
    }
}

/**
 * Gives null for a side that is absent from the detail.
 */
private fun parseSide(o: JSONObject?): Side? = o?.let {
    Side(it.optString("formation"), parseSidePlayers(it, "starters"), parseSidePlayers(it, "subs"))
}

/**
 * Sections whose parsed rows come back empty are dropped.
 */
internal fun parseSections(arr: JSONArray?): List<StandSection> = arr?.let { a ->
    (0 until a.length()).map { i -> val s = a.getJSONObject(i); StandSection(s.optString("name"), parseStandRows(s.optJSONArray("rows"))) }
        .filter { it.rows.isNotEmpty() }
} ?: emptyList()

fun parseDetail(o: JSONObject): Detail {
    val inc = o.optJSONArray("incidents")
    // optDouble yields NaN for a missing home or away stat value.
    val st = o.optJSONArray("stats")
    return Detail(
        found = o.optBoolean("found"),
        lineupStatus = o.optString("lineupStatus", "none"),
        incidents = inc?.let { a -> (0 until a.length()).map { i ->
            val x = a.getJSONObject(i)
            // The score fields default to -1 when the score object or its key is absent. This
            // keeps "no score given" apart from a real 0.
            Incident(
                x.optString("type"), x.optInt("minute"), x.optInt("added"), x.optBoolean("home"),
                x.optString("player"), x.optInt("playerId"), x.optString("detail"), x.optString("card"),
                x.optString("playerIn"), x.optInt("playerInId"), x.optString("playerOut"), x.optInt("playerOutId"),
                x.optJSONObject("score")?.optInt("home", -1) ?: -1, x.optJSONObject("score")?.optInt("away", -1) ?: -1,
                x.optString("reason"),
            )
        } } ?: emptyList(),
        home = parseSide(o.optJSONObject("home")),
        away = parseSide(o.optJSONObject("away")),
        stats = st?.let { a -> (0 until a.length()).map { i ->
            val s = a.getJSONObject(i); StatR(s.optString("label"), s.optDouble("home"), s.optDouble("away"), s.optBoolean("percent"))
        } } ?: emptyList(),
        standings = parseSections(o.optJSONArray("standingsSections")),
        weather = o.optString("weather"),
        attendance = o.optInt("attendance"),
        venue = o.optString("venue"),
        referee = o.optString("referee"),
        h2h = parseH2h(o.optJSONObject("h2h")),
    )
}
