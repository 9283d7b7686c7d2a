/*
 * Robolectric tests that drive the settings section with clicks, typed digits and key events, then
 * check what it shows, which events it sent to the page, and what the site data holds afterward.
 * Each test first calls open, which builds a fresh Host, lets boot time pass, seeds the parental
 * password and attaches the settings view. The helpers find a view by a prefix of its visible
 * text, climb to the nearest clickable ancestor, and filter the host's recorded event strings by
 * their JSON type field.
 */
package br.com.elbefen.aurora

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.elbefen.aurora.stubs.Host
import br.com.elbefen.aurora.stubs.SettingsSite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is lateinit, so every test must call open before it uses s or any helper that reads the
     * host.
     */
    private lateinit var h: Host
    /**
     * This is a getter, so it always reads the settings of the host that the latest open created.
     */
    private val s get() = h.tv.settings

    /** Starts the app, lets the site stand-in hold [password], and opens the settings section. */
    private fun open(password: String = "") {
        h = Host.start()
        h.pass(1600)
        SettingsSite.data.put("password", password)
        h.tv.setSection("settings")
        // Width and height -1 are MATCH_PARENT. The view is attached and enter is called only when
        // setSection left the view without a parent, so enter runs at most once per open.
        if (s.view.parent == null) { h.tv.view.addView(s.view, -1, -1); s.enter() }
        h.idle()
    }

    private fun find(text: String): TextView {
        // The search is depth-first and visits children from last to first. When several shown
        // texts start with the same prefix, the one latest in child order wins, which favours a
        // dialog added over older cards.
        fun walk(v: View): TextView? {
            if (v is TextView && v.isShown && v.text.toString().startsWith(text)) return v
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        // On a miss, the error lists every text the host reports, so a failure shows what was on
        // screen.
        return walk(h.activity.window.decorView) ?: error("no \"$text\" in ${h.texts()}")
    }
    private fun click(text: String) {
        var v: View = find(text)
        // Labels are usually not clickable themselves, so climbing the parents reaches the card or
        // button that owns the listener.
        while (!v.isClickable) v = v.parent as View
        v.performClick(); h.idle()
    }
    /**
     * Each digit becomes a key code by its offset from KEYCODE_0. For example, '7' gives KEYCODE_0
     * + 7, which is KEYCODE_7. Only digit strings make sense here.
     */
    private fun type(s: String) = s.forEach { h.key(KeyEvent.KEYCODE_0 + (it - '0')) }
    /**
     * optString returns "" for an event without a type, so such events never match.
     */
    private fun events(type: String) = h.events.map { JSONObject(it) }.filter { it.optString("type") == type }
    /**
     * Reads a storage row's size label: the second child of the tagged row, then that group's
     * second child. Any change to that layout breaks the casts.
     */
    private fun sub(tag: String) = (s.view.findViewWithTag<ViewGroup>(tag).getChildAt(1) as ViewGroup).getChildAt(1).let { (it as TextView).text.toString() }
    private fun has(text: String) = h.texts().any { it.startsWith(text) }

    @Test
    fun storageShowsSizesAndClearingTempTellsThePageAndShrinks() {
        // A 3 MiB file in the cache dir makes the temporary size nonzero and gives the clear
        // action something to delete.
        val junk = File(RuntimeEnvironment.getApplication().cacheDir, "junk.bin").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        open()
        val before = sub("cache:temp")
        assertTrue(before, before.endsWith("MB"))
        // The first click opens the confirmation and the second confirms it.
        click("Limpar cache temporário"); click("Limpar")
        assertEquals(1, events("settings:cache").size)
        assertFalse(junk.exists())
        assertNotEquals(before, sub("cache:temp"))
    }

    @Test
    fun wrongParentalPasswordIsRefusedWithThePagesMessageAndTheRightOneOpensTheHideList() {
        open("4321")
        // The hide list is behind the parental gate. A wrong password must show the refusal and
        // leave a focused field for the next try.
        click("Ocultar categorias")
        (h.focused() as EditText).setText("0000"); click("Liberar")
        assertTrue(has("Senha parental incorreta."))
        (h.focused() as EditText).setText("4321"); click("Liberar")
        assertTrue(has("As categorias marcadas deixam de aparecer"))
    }

    @Test
    fun aCategoryBlockedThereAsksForThePasswordInLiveTvAndAHiddenOneIsGone() {
        open("4321")
        val cats = SettingsSite.state().getJSONArray("categories")
        // The categories at index 1 and index 2 are used, so one is blocked and a different one is
        // hidden.
        val blocked = cats.getJSONObject(1); val hidden = cats.getJSONObject(2)
        for ((card, cat) in listOf("Bloquear categorias" to blocked, "Ocultar categorias" to hidden)) {
            click(card)
            (h.focused() as EditText).setText("4321"); click("Liberar")
            // Clicking a category name marks it in the unlocked list, and Salvar sends the
            // selection.
            click(cat.getString("name")); click("Salvar")
        }
        // The id is checked with its quotes around it, so a longer id that contains it cannot
        // pass.
        assertTrue(events("settings:categories").first().getJSONArray("ids").toString().contains("\"${blocked.getString("id")}\""))
        assertTrue(h.tv.categories.none { it.id == hidden.getString("id") })
        // Back leaves settings. Left, down and OK in live TV are expected to open the blocked
        // category, and its password prompt proves the block reached the TV.
        h.key(KeyEvent.KEYCODE_BACK)
        for (k in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) h.key(k)
        assertTrue(has("Categoria bloqueada"))
    }

    @Test
    fun blockBeforeAnyPasswordLeadsToSettingOne() {
        open()
        click("Bloquear categorias")
        click("Definir senha")
        // The set-password form has two fields, the new password and its repetition, collected in
        // focus order.
        val fields = h.tv.view.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>()
        fields[0].setText("2468"); click("Salvar")
        // Saving with only the first field filled must send no setparental event.
        assertTrue(events("settings:setparental").isEmpty())
        fields[1].setText("2468"); click("Salvar")
        assertEquals("2468", SettingsSite.data.getString("password"))
        assertTrue(s.hasParental())
        assertTrue(has("Alterar senha parental"))
    }

    @Test
    fun playlistPinRefusesWrongOpensFormWithRightAndEmptyRequiredKeepsSaveOff() {
        open()
        click("Minha lista"); click("Editar")
        type("9999"); click("Confirmar")
        assertTrue(has("PIN incorreto."))
        type("1234"); click("Confirmar")
        val name = h.tv.view.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().first()
        assertEquals("Minha lista", name.text.toString())
        name.setText("")
        // An empty required name dims Save below full alpha, and clicking it anyway sends no save
        // operation.
        assertTrue(find("Salvar").alpha < 1f)
        click("Salvar")
        assertTrue(events("settings:playlist").none { it.optString("op") == "save" })
        name.setText("Lista nova"); click("Salvar")
        assertEquals("Lista nova", SettingsSite.data.getJSONArray("playlists").getJSONObject(0).getString("name"))
    }

    @Test
    fun newPinTypedDifferentlyTheSecondTimeStartsOver() {
        open()
        click("Lista da família"); click("Definir PIN")
        // The new PIN is asked twice. A different second entry must show the mismatch and return
        // to the first step, where Continuar is shown again.
        type("1111"); click("Continuar")
        assertTrue(has("Digite o mesmo PIN novamente"))
        type("2222"); click("Salvar")
        assertTrue(has("Os PINs não são iguais"))
        assertTrue(has("Continuar"))
        type("3333"); click("Continuar"); type("3333"); click("Salvar")
        assertEquals("3333", SettingsSite.data.getJSONArray("playlists").getJSONObject(1).getString("pin"))
    }

    @Test
    fun pinPadArrowsWalkTheKeysThenTheButtons() {
        open()
        click("Lista da família"); click("Definir PIN")
        // Four downs from the pad reach Cancelar. Right then up must return into the keys, on the
        // key whose label is 0.
        repeat(4) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals("Cancelar", (h.focused() as TextView).text)
        h.key(KeyEvent.KEYCODE_DPAD_RIGHT); h.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("0", ((h.focused() as ViewGroup).getChildAt(0) as TextView).text)
    }

    @Test
    fun arrowsInAWindowGoFieldByFieldToSaveAndStayThere() {
        open()
        // Only keys are used. Four downs reach the parental password card and OK opens its window.
        repeat(4) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Left inside a field must not leave the window. Down moves to the second field.
        type("2468"); h.key(KeyEvent.KEYCODE_DPAD_LEFT); h.key(KeyEvent.KEYCODE_DPAD_DOWN); type("2468")
        // The first down reaches Save and the second must not move past it, so OK still saves.
        // single() also proves the event was sent only once.
        repeat(2) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("2468", events("settings:setparental").single().getString("password"))
        assertTrue(has("Alterar senha parental"))
    }

    @Test
    fun closingAWindowAfterTheCardsWereRebuiltFocusesTheCardOfTheSameId() {
        open()
        repeat(8) { h.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // New settings data rebuilds the cards while the window is open, so the card that opened
        // it no longer exists.
        h.page("onMoviesData", "settings", SettingsSite.state().toString())
        h.key(KeyEvent.KEYCODE_BACK)
        // Focus must return to the rebuilt card that carries the same tag, not to the detached old
        // view.
        assertEquals("pl:p1", h.focused()?.tag)
    }

    @Test
    fun aPanelChoiceIsSavedAndToldToThePage() {
        open()
        click("Reprodução"); click("Buffer"); click("10 s")
        val set = events("settings:set").single()
        // The value must be the number 10, not the label "10 s".
        assertEquals("buffer", set.getString("key")); assertEquals(10, set.get("value"))
        assertTrue(has("10 s"))
    }

    @Test
    fun supportListsTheContactsAndOpensWhatsAppOutside() {
        open()
        click("Suporte")
        assertTrue(has(SupportInfo.EMAIL)); assertTrue(has(SupportInfo.HOURS[0].first))
        click("WhatsApp")
        // The WhatsApp contact must leave the app as an ACTION_VIEW intent for the support URL.
        val i = shadowOf(h.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(SupportInfo.whatsappUrl, i.dataString)
    }

    @Test
    fun backClosesTheModalThenThePanelThenLeavesTheSection() {
        open()
        click("Interface"); click("Relógio")
        // The first back closes the clock modal and keeps the Interface panel. The second closes
        // the panel back to the cards. The third leaves the section for tv.
        h.key(KeyEvent.KEYCODE_BACK); assertFalse(has("12 horas")); assertTrue(has("Relógio"))
        h.key(KeyEvent.KEYCODE_BACK); assertTrue(has("Armazenamento"))
        h.key(KeyEvent.KEYCODE_BACK); assertEquals("tv", h.tv.section)
    }
}
