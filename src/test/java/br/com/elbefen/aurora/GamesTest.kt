/*
 * Robolectric tests that drive the games section through Host and the GamesSite fake API. They
 * cover the boot preload, list order, match detail tabs, cup brackets, where-to-watch, goal
 * alerts, empty states and Back. Each test starts its own Host. GamesSite answers on real threads,
 * so until polls a condition while stepping the main looper. GamesSite flags are global, so a test
 * that changes one restores it.
 */
package br.com.elbefen.aurora

import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.elbefen.aurora.stubs.GamesSite
import br.com.elbefen.aurora.stubs.Host
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    /**
     * Assigned by openGames or Host.start at the start of each test.
     */
    private lateinit var host: Host

    /** Waits for the games API's answers (real threads) while the main looper runs [step]. */
    private fun until(what: String, step: () -> Unit = { host.idle() }, ok: () -> Boolean) {
        // Checks ok before each step: 400 tries with 15 ms sleeps give about 6 s plus step time
        // before failing with the texts on screen.
        repeat(400) { if (ok()) return; Thread.sleep(15); step() }
        fail("no $what in ${host.texts()}")
    }

    private fun key(code: Int) = host.key(code)

    /**
     * Depth-first list of v and all its descendants, parents before children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Collects TextView texts in child order; views that are neither text nor groups add nothing.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The user's list carries "Esporte 12"; the games section is chosen in the overlay. */
    private fun openGames(shown: String = "Benfica"): Host {
        // The list holds one channel, "Esporte 12" in category sport, which the where-to-watch
        // test later expects to match.
        host = Host.start()
        host.tv.show("""{"categories":[{"id":"sport","name":"Esportes"}],"channels":[{"id":"12","name":"Esporte 12","num":12,
            "urls":["http://127.0.0.1:9/12.ts"],"cats":["sport"]}]}""")
        host.tv.setSection("games")
        // The section loads asynchronously, so the test waits for the expected text before
        // returning.
        until(shown) { shown in host.texts() }
        return host
    }

    /**
     * Right moves from the side list into the match list, downs picks the nth match from 0, and
     * center opens it.
     */
    private fun openDetail(downs: Int, loaded: String) {
        key(KEYCODE_DPAD_RIGHT)
        repeat(downs) { key(KEYCODE_DPAD_DOWN) }
        key(KEYCODE_DPAD_CENTER)
        until(loaded) { loaded in host.texts() }
    }

    @Test
    fun preloadFetchesTodayThenCupsBeforeBootGoesOn() {
        host = Host.start()
        // gamesReady is read from the activity by name, and boot is done once it turns true.
        until("preload") { host.field<Boolean>("gamesReady") }
        // Today's day and the lib cup must both have been requested during the preload.
        assertTrue(GamesSite.hits.contains("/api/games?date=${LocalDate.now()}"))
        assertTrue(GamesSite.hits.contains("/api/cups/lib"))
    }

    @Test
    fun preloadFinishesAndTheListSaysSoWhenTheApiIsDown() {
        GamesSite.down = true
        // down is global in GamesSite, so finally resets it even if the assertions fail.
        try {
            openGames("Não foi possível carregar os jogos.")
            assertTrue(host.field<Boolean>("gamesReady"))
        } finally { GamesSite.down = false }
    }

    @Test
    fun listShowsTheDaysThreeMatchesLiveFirstWithMinuteAndHalf() {
        val t = openGames().texts()
        assertTrue(t.containsAll(listOf("67'", "2º tempo", "1 × 0", "Encerrado", "2 × 1", "Liga Portugal")))
        // Screen order of the team names shows the live match first, then the others.
        assertTrue(t.indexOf("Flamengo") < t.indexOf("River Plate") && t.indexOf("River Plate") < t.indexOf("Benfica"))
    }

    @Test
    fun finishedMatchDetailShowsEventsLineupsStatsStandingsAndHeadToHead() {
        openGames()
        openDetail(1, "Gol: Borja · River Plate")
        assertTrue("Entra Zeballos, sai Merentiel · Boca Juniors" in host.texts())
        // The VAR event's text sits in a row whose second child must be the VAR icon.
        val varRow = views(host.activity.window.decorView).first { it is TextView && it.text == "VAR: gol anulado por impedimento · Boca Juniors" }.parent
        assertTrue((varRow as ViewGroup).getChildAt(1) is VarIconView)
        // Down then right moves into the next detail tab, the lineups, as the wait below shows.
        key(KEYCODE_DPAD_DOWN); key(KEYCODE_DPAD_RIGHT)
        // Borja's photo covers his number 9; Cavani has none, so his initial shows.
        until("lineups with photos") { host.texts().containsAll(listOf("4-3-3  ×  4-4-2", "C")) && "9" !in host.texts() }
        // Each right press moves one tab further, and each tab is awaited by a text only it shows.
        for (shown in listOf("55%", "Grupo A", "Forma de River Plate")) {
            key(KEYCODE_DPAD_RIGHT)
            until(shown) { shown in host.texts() }
        }
    }

    @Test
    fun cupShowsItsBracketFullScreenAndInTheStandingsBox() {
        openGames()
        // Five downs from the start reach the Libertadores entry, whose index in sideVl is checked
        // as 6.
        repeat(5) { key(KEYCODE_DPAD_DOWN) }
        assertEquals(listOf("Libertadores"), texts(host.focused()))
        assertEquals(6, host.tv.games.sideVl.sel)
        key(KEYCODE_DPAD_CENTER)
        until("bracket") { host.texts().containsAll(listOf("Quartas de Final", "Semifinal", "Final", "Racing", "A definir")) }
        // A cup must not fall back to the unavailable-standings message.
        assertFalse("Classificação indisponível para esta competição." in host.texts())
        key(KEYCODE_DPAD_RIGHT)
        // Right from the side list moves focus into the bracket's phases.
        assertTrue(texts(host.focused()).contains("Quartas de Final"))
    }

    @Test
    fun bracketIsRebuiltOnlyWhenItsTextChanges() {
        openGames()
        repeat(5) { key(KEYCODE_DPAD_DOWN) }
        key(KEYCODE_DPAD_CENTER)
        until("bracket") { "Racing" in host.texts() }
        fun racing() = views(host.activity.window.decorView).first { it is TextView && it.text == "Racing" && it.isShown }
        val before = racing()
        // refetch re-enters the section, waits for three new /api/cups/ hits, then idles 20 rounds
        // so the answers are applied.
        fun refetch() { val n = GamesSite.hits.size; host.tv.games.enter(); until("cups") { GamesSite.hits.drop(n).count { it.startsWith("/api/cups/") } == 3 }; repeat(20) { Thread.sleep(15); host.idle() } }
        refetch()
        assertSame(before, racing())
        // Setting a winner on one tie changes the bracket's text, so the next refetch must rebuild
        // it.
        GamesSite.edit { it.getJSONObject("cups").getJSONObject("lib").getJSONArray("phases").getJSONObject(1).getJSONArray("ties").getJSONObject(3).put("winner", "b") }
        refetch()
        assertNotSame(before, racing())
    }

    @Test
    fun whereToWatchPlaysTheUsersMatchingChannelInGameMode() {
        openGames()
        openDetail(0, "As informações detalhadas desta partida ainda não estão disponíveis.")
        // Center on the first match's detail opens its list of channels.
        key(KEYCODE_DPAD_CENTER)
        assertTrue("Transmissão: Esporte 12, ESPN" in host.texts())
        // A broadcaster missing from the user's channels is labelled, and focus starts on the
        // user's own matching channel.
        assertTrue("ESPN (fora da sua lista)" in host.texts())
        assertEquals("Esporte 12", (host.focused() as TextView).text)
        key(KEYCODE_DPAD_CENTER)
        assertTrue(host.tv.gameMode)
    }

    @Test
    fun alertOnTheLiveMatchShowsAGoalCardWhenTheScoreChanges() {
        // Cards are captured as they are added to a stack under the content view, since each is
        // gone again once its animation ends.
        openGames()
        // A card lives 8 s, and the looper plays its whole animation in one go: its texts are kept as it comes.
        val cards = mutableListOf<String>()
        (host.activity.findViewById<ViewGroup>(android.R.id.content)!!).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, stack: View) {
                (stack as? ViewGroup)?.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(parent: View, card: View) { cards += texts(card) }
                    override fun onChildViewRemoved(parent: View, card: View) {}
                })
            }
            override fun onChildViewRemoved(parent: View, stack: View) {}
        })
        key(KEYCODE_DPAD_RIGHT); key(KEYCODE_DPAD_RIGHT)
        key(KEYCODE_DPAD_CENTER)
        // Two rights from the side list reach the live match's alert toggle, and center turns it
        // on.
        assertEquals("Alerta de gol: ligado", host.focused()!!.contentDescription)
        host.pass(1600)
        // The first poll of the live match must reach the site before the goal, so the score
        // change is seen against a known score.
        until("first poll") { "/api/games/g-live" in GamesSite.hits }
        Thread.sleep(300); host.idle()
        // Adds a home goal to the live match on the fake site.
        GamesSite.command(host, "goal g-live home".split(" "))
        // 15 s of clock reach the next poll, which sees the new score and shows the card.
        host.pass(15_000)
        until("goal card", { host.pass(40) }) { "Gol Flamengo" in cards }
        assertTrue(cards.containsAll(listOf("2", "0")))
        // With the alert off no game is watched: the next poll ends the loop.
        host.tv.setSection("games") // the page's boot has shown the TV lists meanwhile
        until("Benfica") { "Benfica" in host.texts() }
        key(KEYCODE_DPAD_RIGHT); key(KEYCODE_DPAD_RIGHT); key(KEYCODE_DPAD_CENTER)
        // The same toggle now turns the alert off.
        assertEquals("Alerta de gol: desligado", host.focused()!!.contentDescription)
        // 16 s let the next poll run, which finds nothing watched and stops rescheduling.
        host.pass(16_000)
        fun Any.get(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // goals is a lazy property, so its value sits behind the goals$delegate field; its handler
        // must have no pollRun left.
        val goals = (host.tv.games.get("goals\$delegate") as Lazy<*>).value!!
        assertFalse((goals.get("handler") as Handler).hasCallbacks(goals.get("pollRun") as Runnable))
    }

    @Test
    fun emptyDayAndMatchWithoutDetailSaySo() {
        openGames()
        // One down from "Hoje" selects "Amanhã", which has no games.
        key(KEYCODE_DPAD_DOWN); key(KEYCODE_DPAD_CENTER)
        until("empty day") { "Nenhum jogo neste dia." in host.texts() }
        // Up and center return to today's list.
        key(KEYCODE_DPAD_UP); key(KEYCODE_DPAD_CENTER)
        until("list") { "Benfica" in host.texts() }
        // The third match has no detail either.
        openDetail(2, "As informações detalhadas desta partida ainda não estão disponíveis.")
    }

    @Test
    fun backStepsDetailToListToSideAndRefocusReturnsToTheLastItem() {
        openGames()
        openDetail(0, "As informações detalhadas desta partida ainda não estão disponíveis.")
        val games = host.tv.games
        // First Back closes the detail and focuses the match it came from.
        assertTrue(games.handleBack()); host.idle()
        assertTrue(texts(host.focused()).contains("Flamengo"))
        assertTrue(games.handleBack())
        assertEquals(listOf("Hoje"), texts(host.focused()))
        // Third Back has nothing left to close in the section and returns false.
        assertFalse(games.handleBack())
        key(KEYCODE_DPAD_DOWN)
        host.web.requestFocus() // focus left the section
        games.refocus()
        // refocus returns to the last side item selected, "Amanhã", not the first.
        assertEquals(listOf("Amanhã"), texts(host.focused()))
    }
}
