/*
 * Robolectric tests of the movies, series and library sections through Host. They cover rails,
 * filters, search, detail, episodes, playback, resume, the next-episode card and the library.
 * Choreographer is paused in start, so frames advance only as host.pass moves the clock and timed
 * countdowns take their real time. Text helpers see only visible views and list texts in screen
 * order, top to bottom and then left to right, so assertions follow the layout. The names set
 * limits titles() to the catalogue's movie titles.
 */
package br.com.elbefen.aurora

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import br.com.elbefen.aurora.stubs.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private lateinit var host: Host
    /**
     * Re-read on each use, so it always points at the current host's movies view.
     */
    private val m get() = host.tv.movies
    private val names = setOf("Órbita Final", "Rota de Fuga", "Operação Trovão", "O Casamento do Ano", "Risos no Escuro", "Amor em Paris")

    @Before fun start() {
        host = Host.start()
        host.pass(1600) // the page shows NativeTv
        // Frames run as the clock passes, so a countdown lasts its time.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * 200 ms lets the switched section lay out before the test reads it.
     */
    private fun section(s: String) { host.tv.setSection(s); host.pass(200) }

    private fun views(v: View = m.view): List<View> =
        if (v.visibility != View.VISIBLE) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View = m.view): List<String> = views(v).filterIsInstance<TextView>().map {
        // Sorted by y and then x: texts at (x 300, y 100) and (x 50, y 100) come out with the x 50
        // one first.
        val p = IntArray(2); it.getLocationOnScreen(p); Triple(p[1], p[0], it.text.toString())
    }.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }

    private fun titles() = texts().filter { it in names }

    /** Clicks the focusable view that holds the text [t] (a card, a row or a button). */
    private fun click(t: String, root: View = m.view) {
        // Matches the exact text or a "t:" prefix, so "Ano" finds "Ano: 2020"; it then climbs to
        // the first focusable ancestor, which is clicked.
        var v: View = views(root).filterIsInstance<TextView>().first { it.text.toString() == t || it.text.startsWith("$t:") }
        while (!v.isFocusable) v = v.parent as View
        v.performClick()
        host.pass(200)
    }

    /** A remote key, then a frame's time so new views are laid out. */
    private fun key(code: Int) { host.key(code); host.pass(100) }

    /**
     * Exactly one visible VideoView must exist, or single throws.
     */
    private val video get() = views().filterIsInstance<VideoView>().single()

    /** Forward 50 s with the remote: near the end of the stand-in's video (Host.VIDEO_MS, 60 s). */
    private fun nearTheEnd() = repeat(5) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }

    private fun openSeries() {
        section("series")
        click("Vale Sombrio")
        // Opening the series must ask for the episodes of id S1.
        assertEquals("S1", JSONObject(host.events.last { "movies:episodes" in it }).getString("id"))
    }

    @Test fun homeRailsShowInTheFiltersOrder() {
        section("movies")
        assertEquals("movies", JSONObject(host.events.last { "movies:catalog" in it }).getString("section"))
        val rated = listOf("Órbita Final", "Rota de Fuga", "O Casamento do Ano", "Risos no Escuro")
        // drop(2) skips the two matching texts before the first rail heading; each heading is
        // followed by its titles in rail order.
        assertEquals(listOf("Em destaque") + rated + "Bem avaliados" + rated +
            listOf("Novidades", "Amor em Paris", "Operação Trovão") + rated +
            listOf("Ação", "Operação Trovão", "Órbita Final", "Rota de Fuga", "Comédia", "Amor em Paris", "O Casamento do Ano", "Risos no Escuro"),
            texts().filter { it in names || it in setOf("Em destaque", "Bem avaliados", "Novidades", "Ação", "Comédia") }.drop(2))
    }

    @Test fun sortAndYearChangeTheCategoryRailAndClearRestoresIt() {
        section("movies")
        // Focusing the Ação chip shows that category's rail.
        views().filterIsInstance<TextView>().first { it.text == "Ação" }.requestFocus()
        host.pass(200)
        val recent = listOf("Operação Trovão", "Órbita Final", "Rota de Fuga")
        assertEquals(recent, titles())
        click("Ordenar")
        // Ordenar flips the order of the same three titles.
        assertEquals(recent.reversed(), titles())
        click("Ano")
        assertTrue("Ano: 2020" in texts())
        // The year filter leaves only Operação Trovão.
        assertEquals(listOf("Operação Trovão"), titles())
        click("Limpar filtros")
        assertEquals(recent, titles())
    }

    @Test fun searchFindsTheStartOfATitleFirstOrSaysNothingWasFound() {
        section("movies")
        click("Buscar")
        click("R"); click("O")
        // After "RO", the title starting with it comes first, then the titles containing it
        // elsewhere.
        assertEquals(listOf("Rota de Fuga", "Operação Trovão", "Risos no Escuro"), titles())
        click("LIMPAR"); click("X"); click("Y")
        assertTrue("Nada encontrado para “XY”" in texts())
        assertEquals(emptyList<String>(), titles())
        assertTrue(m.handleBack())
        // Back closes the keyboard and clears m.keyboard.
        assertEquals(null, m.keyboard)
    }

    @Test fun searchOpensAgainAfterLeavingByTheTabs() {
        section("movies")
        // Three rights and center open search; two ups leave it through the tabs.
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_UP) }
        assertFalse("Digite para buscar" in texts())
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Reopening search puts focus on the keyboard's "A" key.
        assertEquals("A", (host.focused() as TextView).text)
        assertTrue("Digite para buscar" in texts())
    }

    @Test fun detailFadesInWithTheOthersOfItsCategory() {
        section("movies")
        click("Órbita Final")
        // 1000 ms covers the fade, after which the first image is fully opaque.
        host.pass(1000)
        assertEquals(listOf("Órbita Final", "Mais desta categoria", "Rota de Fuga", "Operação Trovão"),
            texts().filter { it in names || it == "Mais desta categoria" })
        assertEquals(1f, views().filterIsInstance<android.widget.ImageView>().first().alpha)
    }

    @Test fun seriesDetailListsSeasonsAndEpisodes() {
        openSeries()
        // Season 1 is open by default, so only its episodes show.
        assertEquals(listOf("Temporada 1", "Temporada 2", "O começo", "A ponte"), texts().filter { it.startsWith("Temporada") || it in EPS })
        click("Temporada 2")
        assertEquals(listOf("Retorno", "Fim da linha"), texts().filter { it in EPS })
    }

    @Test fun episodePlaysPausesGoesToLibraryAndOffersToResume() {
        openSeries()
        click("O começo")
        assertTrue(shadowOf(video).videoPath.endsWith("/v/e11.mp4"))
        // 20 s of playback, then center pauses and the pause badge shows.
        host.pass(20_000)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        val at = video.currentPosition
        assertFalse(video.isPlaying)
        assertEquals(View.VISIBLE, views().filterIsInstance<PlayPauseBadge>().single().visibility)
        assertTrue(m.handleBack())
        section("library")
        assertTrue("Vale Sombrio" in texts(host.tv.library.view))
        // Saved progress is position over Host.VIDEO_MS: 20 000 / 60 000 ≈ 0.333.
        assertEquals(at.toFloat() / Host.VIDEO_MS, host.tv.library.items().single().progress, 0.001f)
        click("Vale Sombrio", host.tv.library.view)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The resume offer shows the saved 00:20.
        assertTrue(listOf("Continuar de 00:20", "Começar do início").all { it in texts() })
        // No clock passes after this key, so the position must still equal the saved one.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(at, video.currentPosition)
        assertTrue(video.isPlaying)
        // Two Backs close the player and the detail, landing back in the library.
        assertTrue(m.handleBack() && m.handleBack())
        assertEquals("library", host.tv.section)
    }

    @Test fun nextEpisodeCardPlaysTheNextOneOrIsDismissed() {
        openSeries()
        click("O começo")
        nearTheEnd()
        // 3 s near the end bring up the card for the next episode.
        host.pass(3000)
        assertTrue("A ponte" in texts())
        // Letting the card's countdown run out plays the next episode.
        host.pass(26_000)
        assertTrue(shadowOf(video).videoPath.endsWith("/v/e12.mp4"))
        nearTheEnd()
        host.pass(3000)
        assertTrue("Retorno" in texts())
        // Back dismisses the card: 30 s later it is gone, its seconds are 0 and the same episode
        // is still loaded.
        key(KeyEvent.KEYCODE_BACK)
        host.pass(30_000)
        assertFalse("Retorno" in texts())
        assertEquals(0, m.detSeconds)
        assertTrue(shadowOf(video).videoPath.endsWith("/v/e12.mp4"))
    }

    @Test fun progressIsSavedAndRestoredAfterTheBackground() {
        section("movies")
        click("Órbita Final")
        click("Assistir")
        host.pass(10_000)
        val at = video.currentPosition
        // Pausing and stopping the activity stands for going to the background.
        host.controller.pause().stop()
        assertFalse(video.isPlaying)
        // Rewinding to 0 while stopped proves that resume restores the saved position.
        video.seekTo(0)
        host.controller.start().resume()
        host.idle()
        assertEquals(at, video.currentPosition)
        assertTrue(video.isPlaying)
        assertEquals(at.toFloat() / Host.VIDEO_MS, host.tv.library.items().single().progress, 0.001f)
    }

    @Test fun libraryListsNewestFirstAndComesBackToTheTitleOpened() {
        section("movies")
        for (t in listOf("Órbita Final", "Rota de Fuga")) {
            click(t); click("Assistir")
            host.pass(1000)
            // Two Backs close the player and the detail before the next title.
            assertTrue(m.handleBack() && m.handleBack())
        }
        section("library")
        val lib = host.tv.library.view
        // The title watched last comes first.
        assertEquals(listOf("Rota de Fuga", "Órbita Final"), texts(lib).filter { it in names })
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right and center open the second library entry, Órbita Final.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        host.pass(200)
        assertEquals("Órbita Final", texts().first())
        key(KeyEvent.KEYCODE_DPAD_CENTER); key(KeyEvent.KEYCODE_DPAD_CENTER)
        host.pass(1000)
        assertTrue(m.handleBack() && m.handleBack())
        assertEquals("library", host.tv.section)
        host.pass(200)
        // Watching Órbita Final again moves it to the front, and focus returns to it.
        assertEquals(listOf("Órbita Final", "Rota de Fuga"), texts(lib).filter { it in names })
        assertTrue("Órbita Final" in texts(host.focused()!!))
    }

    /**
     * Episode titles across both seasons, used to filter texts to episodes.
     */
    companion object { val EPS = setOf("O começo", "A ponte", "Retorno", "Fim da linha") }
}
