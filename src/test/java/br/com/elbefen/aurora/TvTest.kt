/*
 * Robolectric tests of the native live-TV overlay: category and channel lists, playback in the
 * video slot, URL fallback, zapping by channel keys and digits, the EPG banner, the parental gate,
 * reminders, replay, sections, lifecycle and game mode. open builds a Host and passes 2500 ms so
 * boot is over. Tests then press keys and inspect the VideoView shadow, the loader, the visible
 * texts and the JSON events the overlay sent to the page. Answers the page would give are fed back
 * with host.page, as answerGate does for a password check.
 */
package br.com.elbefen.aurora

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent.*
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.VideoView
import br.com.elbefen.aurora.stubs.Host
import br.com.elbefen.aurora.stubs.TvSite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class TvTest {
    private lateinit var host: Host

    private fun open(): Host {
        host = Host.start()
        host.pass(2500)
        return host
    }

    /**
     * Flattens the view tree in pre-order, each parent before its children. find returns the first
     * view of the type, or null.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> find(): T? = all(host.tv.view).filterIsInstance<T>().firstOrNull()

    /**
     * Looks the VideoView up again on every read and throws if there is none.
     */
    private val video: ShadowVideoView get() = shadowOf(find<VideoView>()!!)
    /**
     * Keeps only the file name of the playing URI. For example, ".../live/101.ts" gives "101.ts".
     */
    private fun url() = video.videoURIString.substringAfterLast('/')
    private val loader get() = find<AuroraLoaderView>()!!
    private fun keys(vararg codes: Int) = codes.forEach { host.key(it) }
    private fun events(type: String) = host.events.map { JSONObject(it) }.filter { it.optString("type") == type }
    private fun has(s: String) = host.texts().any { it.contains(s) }

    @Test
    fun listsShowCategoriesAndTheChannelsOfTheFirst() {
        open()
        assertTrue(host.tv.isShowing)
        for (s in listOf("Notícias", "Esportes", "Adultos", "Aurora Notícias", "Canal Reserva", "Esporte 12")) assertTrue(s, has(s))
        // Arena 13 is not among the first category's channels, so it must not be listed.
        assertFalse(has("Arena 13"))
        assertTrue(host.tv.view.hasFocus())
    }

    @Test
    fun okPlaysTheChannelInTheSlotWithTheLoaderUntilItRenders() {
        open()
        keys(KEYCODE_DPAD_CENTER)
        assertEquals("101.ts", url())
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(View.VISIBLE, loader.visibility)
        // The loader fades out over its own frames, which the display draws.
        val canvas = Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
        // Up to 60 steps of 50 ms, which is 3 s of clock. The loader is drawn only while it is
        // still visible.
        repeat(60) { host.pass(50); if (loader.visibility == View.VISIBLE) loader.draw(canvas) }
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun aFailingUrlMovesToTheNextAndAfterTheLastTheLoaderFailsWithRetry() {
        open()
        // The first URL of 102 under /dead is tried and then falls back to /live/102.ts without
        // failing.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue("/dead/102.ts" in TvSite.hits)
        assertTrue(video.videoURIString.endsWith("/live/102.ts"))
        assertFalse(loader.isFailed)
        // Right then OK is expected to choose the 102-sd source, which is the last one. It fails,
        // so the loader ends in its failed state.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertTrue(video.videoURIString.endsWith("/dead/102-sd.ts"))
        assertTrue(loader.isFailed)
        // OK on the failed loader retries, so the same dead URL is hit a second time.
        keys(KEYCODE_DPAD_CENTER)
        assertEquals(2, TvSite.hits.count { it == "/dead/102-sd.ts" })
    }

    @Test
    fun channelUpAndDownZapThroughTheList() {
        open()
        // Up from 101 gives 102. Down from 102 gives 101, and down again wraps to 112 at the other
        // end of the list.
        keys(KEYCODE_DPAD_CENTER, KEYCODE_CHANNEL_UP)
        assertEquals("102.ts", url())
        keys(KEYCODE_CHANNEL_DOWN, KEYCODE_CHANNEL_DOWN)
        assertEquals("112.ts", url())
    }

    @Test
    fun typingOneThenTwoTunesChannelTwelve() {
        open()
        keys(KEYCODE_1, KEYCODE_2)
        assertTrue(has("12"))
        // After 1600 ms without more digits, the typed 12 is tuned, and channel 12 plays 112.ts.
        host.pass(1600)
        assertEquals("112.ts", url())
        keys(KEYCODE_9, KEYCODE_9)
        host.pass(1600)
        // A number with no channel gives a toast instead of tuning.
        assertEquals("Canal 99 não encontrado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuShowsTheBannerWithTheEpgThePageAnsweredAndIdleHidesIt() {
        open()
        // At boot the overlay asks the page for the EPG of its channel ids, which include 101.
        assertTrue(events("tv:epg").first().getJSONArray("ids").toString().contains("101"))
        keys(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_MENU)
        host.pass(400)
        assertTrue(host.tv.expanded)
        assertTrue(has("Jornal da Aurora"))
        assertTrue(has("A seguir"))
        assertTrue(has("Debate Aberto"))
        // 11 s without keys must hide the expanded banner.
        host.pass(11_000)
        assertFalse(has("Debate Aberto"))
    }

    /**
     * Sends the page's reply to a gate check. The message is empty on success and a refusal text
     * otherwise.
     */
    private fun answerGate(ok: Boolean) {
        host.page("onMoviesData", "settings", JSONObject().put("result", JSONObject().put("purpose", "gate").put("ok", ok)
            .put("message", if (ok) "" else "Senha incorreta.")).toString())
    }

    private fun typePassword(p: String) {
        val field = host.focused() as EditText
        field.setText(p)
        // The IME Done action submits the password, and the last verifyparental event must carry
        // exactly what was typed.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        host.idle()
        assertEquals(p, events("settings:verifyparental").last().getString("password"))
    }

    @Test
    fun theLockedCategoryOpensOnlyWithThePasswordThePageAccepts() {
        open()
        // Left moves to the categories, two downs reach the locked one and OK opens its prompt.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue(has("Categoria bloqueada"))
        typePassword("1111")
        answerGate(false)
        assertTrue(has("Senha incorreta."))
        assertFalse(has("Noite 90"))
        typePassword("4321")
        answerGate(true)
        assertFalse(has("Categoria bloqueada"))
        assertTrue(has("Noite 90"))
    }

    @Test
    fun channelKeysAndDigitsStayInThePasswordPromptAndTheRightOneOpensTheCategory() {
        open()
        keys(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Channel up, digits and right must stay inside the prompt. After 1600 ms the player is
        // still on 101, and the digits went into the field as 4321.
        keys(KEYCODE_CHANNEL_UP, KEYCODE_4, KEYCODE_3, KEYCODE_2, KEYCODE_1, KEYCODE_DPAD_RIGHT); host.pass(1600)
        assertEquals("101.ts", url())
        assertTrue(has("Categoria bloqueada"))
        // Down then OK submits, and single() proves one check was sent.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("4321", events("settings:verifyparental").single().getString("password"))
        answerGate(true)
        assertTrue(has("Noite 90"))
    }

    @Test
    fun aReminderFromTheProgramPanelReachesThePageAndItsCardTunesOnOk() {
        open()
        // Two downs and right open the programme panel of 112, where Resenha 12 is on air.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT)
        assertTrue(has("Resenha 12"))
        keys(KEYCODE_DPAD_CENTER)
        // OK on the programme already on air cannot set a reminder and only shows a toast.
        assertEquals("Este programa já está no ar", ShadowToast.getTextOfLatestToast())
        // The next programme opens the reminder dialog, and OK sends tv:reminder:add for 112 with
        // lead 0 and turns an alert button on.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue(has("Lembrete: Resenha 12"))
        keys(KEYCODE_DPAD_CENTER)
        val sent = events("tv:reminder:add").single()
        assertEquals("112", sent.getString("channelId"))
        assertEquals(0, sent.getInt("lead"))
        assertTrue(all(host.tv.view).filterIsInstance<AlertButton>().any { it.on })
        keys(KEYCODE_BACK)
        // A fired reminder shows its card, and OK on it tunes 112, expands the banner and removes
        // the card.
        TvSite.fire(host)
        assertTrue(has("Resenha 12 começa às"))
        keys(KEYCODE_DPAD_CENTER)
        assertEquals("112.ts", url())
        assertTrue(host.tv.expanded)
        assertFalse(has("Lembrete"))
    }

    @Test
    fun aReminderWhileThePageHidTheOverlayIsSeenWithItsFocusAndBackReturnsToThePage() {
        open()
        host.page("hideNativeTv")
        // Even with the overlay hidden by the page, a reminder is drawn with a visible focused
        // view. Back dismisses it and leaves the overlay hidden and unfocused.
        host.page("showReminder", JSONObject().put("channelId", "112").put("title", "Resenha 12").put("start", System.currentTimeMillis()).toString())
        assertTrue(has("Resenha 12 começa às"))
        assertTrue(host.focused()!!.isShown)
        keys(KEYCODE_BACK)
        assertFalse(host.tv.isShowing || host.tv.view.hasFocus())
    }

    @Test
    fun typingANumberWithTheProgrammePanelOpenClosesItAndMenuShowsTheBanner() {
        open()
        keys(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT)
        assertTrue(has("Replay: programas anteriores"))
        // Tuning by digits closes the open programme panel. MENU then shows the banner of the new
        // channel.
        keys(KEYCODE_1, KEYCODE_2); host.pass(1600)
        assertEquals("112.ts", url())
        assertFalse(has("Replay: programas anteriores"))
        keys(KEYCODE_MENU)
        assertTrue(has("Esporte 12"))
    }

    @Test
    fun yesterdaysProgrammePlaysFromReplayAndPauseShowsTheBadge() {
        open()
        keys(KEYCODE_DPAD_RIGHT)
        assertTrue(has("Replay: programas anteriores"))
        keys(KEYCODE_DPAD_CENTER)
        // Opening replay asks the page for the archive of 101, and the days come back listed,
        // Ontem among them.
        assertEquals("101", events("tv:archive").single().getString("channelId"))
        assertTrue(has("Ontem"))
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val t = host.texts()
        // Within a day, programmes are listed in time order, with the morning one before the news.
        assertTrue(t.indexOfFirst { it.endsWith("Manhã de Ontem") } < t.indexOfFirst { it.endsWith("Jornal de Ontem") })
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("101-ontem.ts", url())
        assertTrue(host.tv.replay != null)
        // During replay, channel up and digits must not leave the recording.
        keys(KEYCODE_CHANNEL_UP, KEYCODE_5)
        assertEquals("101-ontem.ts", url())
        keys(KEYCODE_DPAD_CENTER)
        // OK pauses replay and shows the pause badge. Back then returns to the live stream.
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        assertEquals(View.VISIBLE, find<PlayPauseBadge>()!!.visibility)
        keys(KEYCODE_BACK)
        assertEquals("101.ts", url())
    }

    @Test
    fun backWalksOutLayerByLayerThenAsksToPressAgain() {
        open()
        // Three OKs open the channel list, titled Canais.
        keys(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
        assertTrue(has("Canais"))
        keys(KEYCODE_BACK)
        assertFalse(has("Canais"))
        assertTrue(host.tv.expanded)
        keys(KEYCODE_BACK)
        assertFalse(host.tv.expanded)
        // Once the banner is collapsed, handleBack returns false, so the next back reaches the
        // exit toast while the overlay still shows.
        assertTrue(host.tv.handleBack().not())
        keys(KEYCODE_BACK)
        assertEquals("Pressione Voltar novamente para sair", ShadowToast.getTextOfLatestToast())
        assertTrue(host.tv.isShowing)
    }

    @Test
    fun sectionsSwapTheContentPaneAndBackReturnsToTv() {
        open()
        keys(KEYCODE_DPAD_CENTER)
        // Another section hides the TV lists and stops the player. Back returns to tv and starts
        // it again.
        host.tv.setSection("library")
        host.idle()
        assertEquals(View.VISIBLE, host.tv.library.view.visibility)
        assertFalse(has("Aurora Notícias"))
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        keys(KEYCODE_BACK)
        assertEquals("tv", host.tv.section)
        assertTrue(has("Aurora Notícias"))
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun theBackgroundStopsThePlayerAndTheNextOpenPlaysTheLastChannel() {
        open()
        keys(KEYCODE_1, KEYCODE_2); host.pass(1600)
        // Stopping the activity stops the player, and restart with resume plays 112 again.
        host.controller.pause().stop()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        host.controller.restart().resume(); host.idle()
        assertEquals("112.ts", url())
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Even after destroy, a new open plays 112, so the last channel outlives the activity.
        host.controller.pause().stop().destroy()
        open()
        assertEquals("112.ts", url())
    }

    @Test
    fun gamesPlayTheirSetInGameModeAndVoicePicksAChannelOfALockedCategoryThroughTheGate() {
        open()
        host.tv.setSection("games")
        // set keeps the order of channels, and set[1] must be 113 for the first assertion to hold.
        val set = host.tv.channels.filter { it.id == "113" || it.id == "101" }
        host.tv.playGame(set, set[1]); host.idle()
        assertEquals("113.ts", url())
        // Channel up moves only within the game set, from 113 to 101.
        keys(KEYCODE_CHANNEL_UP)
        assertEquals("101.ts", url())
        // Back leaves game mode and hides the slot, but stays in games.
        keys(KEYCODE_BACK)
        assertEquals("games", host.tv.section)
        assertFalse(host.tv.gameMode)
        assertEquals(View.GONE, host.tv.slot.visibility)
        // Choosing channel 90 from a locked category goes through the gate. Once it is accepted,
        // the section switches to tv and 190.ts plays.
        host.tv.selectChannel(host.tv.channels.first { it.num == 90 }); host.idle()
        assertTrue(has("Categoria bloqueada"))
        typePassword("4321")
        answerGate(true)
        assertEquals("tv", host.tv.section)
        assertEquals("190.ts", url())
    }
}
