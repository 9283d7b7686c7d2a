// Stand-in for the site's movies and series part: answers the catalogue events as the page would (from
// stubs/data/movies*.json, "{base}" standing for the site base) and serves the videos under the site base.
package br.com.elbefen.aurora.stubs

import org.json.JSONObject
import java.io.File

object MoviesSite : Host.Area {
    private val video = ByteArray(200_000) { (it % 241).toByte() }
    private var routed = false

    override fun setUp() {
        if (!routed) Site.routes += { r -> if (r.path.startsWith("/movies/v/")) Serve.ranged(r, video, "video/mp4") else null }
        routed = true
    }

    private fun data(name: String) = File("stubs/data/$name.json").readText().replace("{base}", Site.base)

    override fun answer(host: Host, event: JSONObject): Boolean {
        val (what, file) = when (event.optString("type")) {
            "movies:catalog" -> event.optString("section").let { it to if (it == "series") "movies-series" else "movies" }
            "movies:episodes" -> "episodes" to "movies-episodes-${event.optString("id")}"
            else -> return false
        }
        host.page("onMoviesData", what, data(file))
        return true
    }

    override fun command(host: Host, words: List<String>): Boolean {
        if (words.firstOrNull() !in listOf("movies", "series", "library")) return false
        host.tv.setSection(words[0])
        host.idle()
        return true
    }
}
