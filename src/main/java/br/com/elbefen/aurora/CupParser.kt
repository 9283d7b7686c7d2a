/*
 * Turns the cup JSON body into UI models. parseCup walks the phases array, parseTie builds each
 * tie, parseLeg builds that tie's legs, and parseTeam builds every team. intOrNull keeps an absent
 * or JSON-null number apart from a real 0. Leg start times are read as ISO UTC strings through one
 * shared SimpleDateFormat. phaseTitle capitalizes a phase name for display.
 */
package br.com.elbefen.aurora

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

// JSON da copa → modelo de UI.

private val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }

private fun parseTeam(o: JSONObject?): CupTeamUi {
    // A missing team object becomes an empty team marked TBD. A team whose name is empty is also
    // TBD, even when "tbd" is false.
    if (o == null) return CupTeamUi("", "", true)
    return CupTeamUi(o.optString("name"), o.optString("logo"),
        o.optBoolean("tbd", false) || o.optString("name").isEmpty())
}

/**
 * optInt alone would return 0 for both cases; here {"home":null} gives null and {"home":0} gives
 * 0.
 */
private fun intOrNull(o: JSONObject, key: String): Int? =
    if (o.has(key) && !o.isNull(key)) o.optInt(key) else null

private fun parseLeg(o: JSONObject): CupLegUi {
    val score = o.optJSONObject("score")
    val shoot = o.optJSONObject("shootout")
    // A missing or unparsable start, such as "" from optString, makes parse throw; runCatching
    // turns that into 0L, so such legs sort first in parseTie.
    return CupLegUi(
        start = runCatching { isoUtc.parse(o.optString("start"))?.time }.getOrNull() ?: 0L,
        state = o.optString("state"),
        label = o.optString("label"),
        leg = o.optInt("leg", 0),
        home = parseTeam(o.optJSONObject("home")),
        away = parseTeam(o.optJSONObject("away")),
        sh = score?.let { intOrNull(it, "home") },
        sa = score?.let { intOrNull(it, "away") },
        ph = shoot?.let { intOrNull(it, "home") },
        pa = shoot?.let { intOrNull(it, "away") },
    )
}

/**
 * A missing "legs" array gives no legs, and the legs are sorted by ascending start. A JSON-null or
 * empty winner becomes null.
 */
private fun parseTie(o: JSONObject): CupTieUi {
    val legsA = o.optJSONArray("legs")
    val agg = o.optJSONObject("aggregate")
    val pen = o.optJSONObject("penalties")
    return CupTieUi(
        a = parseTeam(o.optJSONObject("a")),
        b = parseTeam(o.optJSONObject("b")),
        legs = (0 until (legsA?.length() ?: 0)).map { parseLeg(legsA!!.getJSONObject(it)) }
            .sortedBy { it.start },
        aggA = agg?.let { intOrNull(it, "a") },
        aggB = agg?.let { intOrNull(it, "b") },
        penA = pen?.let { intOrNull(it, "a") },
        penB = pen?.let { intOrNull(it, "b") },
        winner = if (o.isNull("winner")) null else o.optString("winner").ifEmpty { null },
        decided = o.optBoolean("decided"),
    )
}

fun parseCup(body: JSONObject): CupUi? {
    // Returns null when "ready" is false or absent, when "phases" is absent, or when the phases
    // array is empty (ifEmpty returns from parseCup itself).
    if (!body.optBoolean("ready")) return null
    val arr = body.optJSONArray("phases") ?: return null
    return CupUi((0 until arr.length()).map { i ->
        val p = arr.getJSONObject(i)
        CupPhaseUi(
            key = p.optString("key"),
            name = p.optString("name"),
            kind = p.optString("kind"),
            status = p.optString("status"),
            ties = p.optJSONArray("ties")?.let { a ->
                (0 until a.length()).map { parseTie(a.getJSONObject(it)) }
            } ?: emptyList(),
            qualified = p.optJSONArray("qualified")?.let { a ->
                (0 until a.length()).map { parseTeam(a.getJSONObject(it)) }
            } ?: emptyList(),
            pending = p.optInt("pending", 0),
        )
    }.ifEmpty { return null })
}

/**
 * The first word is always capitalized; later connectives stay as they are. Example: "oitavas de
 * final" becomes "Oitavas de Final".
 */
fun phaseTitle(name: String): String {
    val connectives = setOf("de", "do", "da", "dos", "das", "e")
    return name.split(" ").mapIndexed { i, w ->
        if (i > 0 && w in connectives) w else w.replaceFirstChar { it.uppercase() }
    }.joinToString(" ")
}
