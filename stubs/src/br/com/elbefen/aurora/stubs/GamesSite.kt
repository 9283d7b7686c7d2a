// Stand-in for the games API (GAMES_SITE and the goal host), served on 127.0.0.1 from data files.
// stubs/data/games.json: "games" carry "day" (days from today) and "at" (minutes from now) in place of a date;
// "details", "cups" and "standings" are keyed by match id and league code. /logo/NAME is stubs/data/img/NAME;
// /api/players/ID/photo is the file a lineup player's "photo" names there (404 without one). Launcher: `goal ID home|away`,
// `games down|up` (the API is down: every route answers 503; or back up).
package br.com.elbefen.aurora.stubs

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

object GamesSite : Host.Area {
    private var data = JSONObject()
    /** Paths asked of the server, in order. */
    val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server by lazy { Serve(::route) }
    val base: String get() = server.base
    /** While true every route answers 503, as an API that is down. */
    @Volatile var down = false

    override fun setUp() {
        load()
        System.setProperty("aurora.games", server.base)
        System.setProperty("aurora.goals", server.base)
    }

    @Synchronized private fun load() {
        hits.clear()
        data = JSONObject(File("stubs/data/games.json").readText().replace("\$BASE", server.base))
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        for (g in games()) g.put("start", now.plus(g.getLong("at"), ChronoUnit.MINUTES).toString())
    }

    private fun games() = data.getJSONArray("games").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Synchronized private fun route(r: Serve.Request): Serve.Answer? {
        hits += r.uri.toString()
        if (down) return Serve.Answer(503, "text/plain", ByteArray(0))
        val p = r.path.split('/').drop(1)
        if (p.size == 2 && p[0] == "logo") return Serve.image(p[1])
        if (p.size < 2 || p[0] != "api") return null
        val body = when (p[1]) {
            "games" -> if (p.size == 2) {
                val day = LocalDate.now().toEpochDay()
                JSONObject().put("games", JSONArray(games().filter { day + it.getLong("day") == LocalDate.parse(r.query("date")).toEpochDay() }))
            } else games().firstOrNull { it.getString("id") == p[2] }?.let { g ->
                JSONObject().put("game", g).put("detail", data.getJSONObject("details").optJSONObject(p[2]) ?: JSONObject().put("found", false))
            }
            "cups", "standings" -> data.getJSONObject(p[1]).optJSONObject(p.getOrNull(2).orEmpty())
            "players" -> return players().firstOrNull { p.getOrNull(3) == "photo" && it.optString("id") == p[2] }?.optString("photo")?.let(Serve::image)
            else -> null
        }
        return body?.let { Serve.Answer(it.toString()) }
    }

    /** The players of every lineup in "details". */
    private fun players() = data.getJSONObject("details").let { d -> d.keys().asSequence().map(d::getJSONObject) }
        .flatMap { listOf("home", "away").mapNotNull(it::optJSONObject) }
        .flatMap { s -> listOf("starters", "subs").mapNotNull(s::optJSONArray) }
        .flatMap { a -> (0 until a.length()).map(a::getJSONObject) }

    /** Changes the served data in place (tests). */
    @Synchronized fun edit(change: (JSONObject) -> Unit) = change(data)

    /** A goal in a match: its score moves by one for [side] ("home" or "away"). */
    @Synchronized fun goal(id: String, side: String) {
        val s = games().first { it.getString("id") == id }.getJSONObject("score")
        s.put(side, s.getInt(side) + 1)
    }

    override fun command(host: Host, words: List<String>): Boolean {
        if (words.size == 2 && words[0] == "games") { down = words[1] == "down"; return true }
        if (words.size != 3 || words[0] != "goal") return false
        goal(words[1], words[2]); return true
    }
}
