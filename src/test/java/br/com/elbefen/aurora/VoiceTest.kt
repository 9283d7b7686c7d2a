package br.com.elbefen.aurora

import android.speech.RecognizerIntent
import android.view.KeyEvent
import br.com.elbefen.aurora.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /** Live TV after the page booted and handed its channel lists (stubs/data/tv.json). */
    private fun live(): Host {
        val host = Host.start()
        // 1600 ms pass in 16 steps of 100 ms before any test acts.
        host.pass(1600)
        return host
    }

    /**
     * Null while no row is selected (sel below 0); otherwise it gives the texts of the focused
     * view group, not of row sel itself.
     */
    private val Host.selected: String? get() = tv.vl.sel.takeIf { it >= 0 }?.let { (focused() as? android.view.ViewGroup)?.let { texts(it) } }

    /**
     * Depth-first, with child texts joined by spaces; views that are neither text nor groups give
     * "".
     */
    private fun Host.texts(v: android.view.View): String = when (v) {
        is android.widget.TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun Host.cmd(line: String) = assertTrue(Host.areas.any { it.command(this, line.split(" ")) })

    @Test
    fun searchWithPermissionListensInPortugueseAndSelectsTheSaidChannel() {
        val host = live()
        host.key(KeyEvent.KEYCODE_SEARCH)
        // Search first asks for the permission, with NativeVoice's permission request code.
        assertEquals(NativeVoice.REQ_PERMISSION, shadowOf(host.activity).lastRequestedPermission.requestCode)
        host.cmd("permission yes")
        assertTrue(host.texts().containsAll(listOf("Buscar canais", "Diga o nome do canal.")))
        val listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("pt-BR", listening.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        host.cmd("say arena 13")
        assertFalse(host.texts().contains("Buscar canais"))
        // Once a result arrives, the recognizer is destroyed and the listening overlay is gone.
        assertTrue(listening.isDestroyed)
        assertTrue(host.selected!!.contains("Arena 13"))
    }

    @Test
    fun refusedPermissionAsksTheRecognizerActivityAndTheKeyboardTakesItsResult() {
        val host = live()
        host.tv.setSection("movies"); host.pass(300)
        // Lists a view and all its descendants in pre-order.
        fun all(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        var search: android.view.View = all(host.tv.movies.view).filterIsInstance<android.widget.TextView>().first { it.text == "Buscar" }
        // The label may not be focusable itself, so the climb goes up to its nearest focusable
        // ancestor.
        while (!search.isFocusable) search = search.parent as android.view.View
        search.performClick(); host.pass(200)
        // The click must have opened the movies keyboard; !! fails the test otherwise.
        val kb = host.tv.movies.keyboard!!
        host.key(KeyEvent.KEYCODE_SEARCH)
        host.cmd("permission no")
        val asked = shadowOf(host.activity).peekNextStartedActivityForResult()
        assertEquals(NativeVoice.REQ_ACTIVITY, asked.requestCode)
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        host.cmd("say Matrix!")
        // The keyboard's term drops the trailing "!".
        assertEquals("Matrix", kb.term)
    }

    @Test
    fun emptyResultLeavesTheListAndSaysSoThenBackCloses() {
        val host = live()
        val before = host.tv.vl.sel
        host.key(KeyEvent.KEYCODE_SEARCH); host.cmd("permission yes")
        host.cmd("say")
        assertTrue(host.texts().contains("Não entendi. Tente novamente."))
        // A result with nothing in it leaves the selected row where it was.
        assertEquals(before, host.tv.vl.sel)
        host.key(KeyEvent.KEYCODE_BACK)
        assertFalse(host.texts().contains("Buscar canais"))
    }

    @Test
    fun focusReturnsToTheSameChannelRowWhenTheGuideRebuiltTheRowsWhileListening() {
        val host = live()
        // One step down moves the selection from the first channel to "Canal Reserva".
        host.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(host.selected!!.contains("Canal Reserva"))
        host.key(KeyEvent.KEYCODE_SEARCH); host.cmd("permission yes")
        // The guide gets new EPG data while the recognizer listens, which rebuilds the rows under
        // the selection.
        host.page("setEpg", """{"epg":{"102":[]}}""")
        host.cmd("say novela")
        assertTrue(host.selected!!.contains("Canal Reserva"))
    }

    @Test
    fun searchOnLiveTvFindsChannelsAfterTheMoviesSearchWasLeftByTheRail() {
        val host = live()
        // After each key, 100 ms of looper time pass so moves and animations settle.
        fun keys(vararg k: Int) = k.forEach { host.key(it); host.pass(100) }
        // Filmes from the rail, its Buscar tab, then up to the tabs, left to the rail and TV ao vivo.
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(host.texts().contains("Buscar filmes"))
        keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_CENTER)
        // The rail brought the section back to live TV.
        assertEquals("tv", host.tv.section)
        host.key(KeyEvent.KEYCODE_SEARCH); host.cmd("permission yes")
        host.cmd("say arena 13")
        assertTrue(host.selected!!.contains("Arena 13"))
    }

    @Test
    fun aNameNoChannelHasIsSaidAndAnEmptyActivityResultToo() {
        val host = live()
        // voiceFromRemote starts the same flow as the Search key, here with the permission
        // refused.
        host.tv.voiceFromRemote(); host.cmd("permission no")
        host.cmd("say novela")
        // A name that matches no channel is quoted in a toast.
        assertEquals("Nenhum canal encontrado para \"novela\".", ShadowToast.getTextOfLatestToast())
        host.tv.voiceFromRemote(); host.cmd("permission no")
        host.cmd("say")
        // An empty activity result gives the same message as an empty listen.
        assertEquals("Não entendi. Tente novamente.", ShadowToast.getTextOfLatestToast())
    }
}
