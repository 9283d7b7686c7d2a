/*
 * Robolectric tests of the activity around the web page: the boot splash, the device identity
 * given to the page, the load error page, back handling, gamepad keys, outside links, full-screen
 * video and the local thumbnail API. Host.start builds the activity, page calls a bridge method as
 * the page would and returns its result, and pass advances the clock. Tests that need the site
 * already in charge start from onTheSite, which boots and then asks to hide the native TV.
 */
package br.com.elbefen.aurora

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.VideoView
import br.com.elbefen.aurora.stubs.Host
import br.com.elbefen.aurora.stubs.Site
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Reads a private field by reflection. Here it reads the splash's fill bar, whose scaleX is
     * the shown progress.
     */
    private fun Any.get(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Started, booted, and the page took the native TV down. */
    private fun onTheSite() = Host.start().apply { pass(2000); page("hideNativeTv") }

    @Test
    fun bootStepsMoveTheSplashAndRevealOrTheEndOfStepsHideIt() {
        val host = Host.start()
        val splash = host.field<BootSplash>("bootSplash")
        val bar = splash.get("fill") as View
        // Before any time passes, the first two boot steps are listed. After 700 ms more appear
        // and the bar has grown.
        assertTrue(host.texts().containsAll(listOf("Conectando", "Verificando o aparelho")))
        host.pass(300)
        val first = bar.scaleX
        host.pass(400)
        assertTrue(host.texts().containsAll(listOf("Carregando canais", "Listas de TV")))
        assertTrue(bar.scaleX > first)
        // A malformed boot state must be ignored without an exception.
        host.page("onBootState", "{not json")
        host.pass(1200) // the page's revealSite
        assertFalse(splash.isShowing())

        // A loading state reopens the splash, and progress 0.5 maps straight to scaleX 0.5.
        host.page("onBootState", """{"loading":true,"title":"Atualizando","progress":0.5}""")
        assertTrue(splash.isShowing())
        assertEquals(0.5f, bar.scaleX, 0.01f)
        host.page("onBootState", """{"loading":false}""")
        // After loading false, the splash still shows at 3000 ms and is gone by 4000 ms, so it
        // hides after a delay between the two.
        host.pass(3000)
        assertTrue(splash.isShowing())
        host.pass(1000)
        assertFalse(splash.isShowing())
    }

    @Test
    fun thePageGetsTheSameIdentityTwiceAndAnotherHostNothing() {
        val host = Host.start()
        val id = host.page("getDevice") as String
        // A second call returns the same string, so the identity is stored rather than rebuilt on
        // each call.
        assertEquals(id, host.page("getDevice"))
        assertEquals(Site.identity, id)
        val o = JSONObject(id)
        // The MAC is six lowercase hex pairs and the secret is 64 characters long.
        assertTrue(o.getString("mac").matches(Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")))
        assertEquals(64, o.getString("secret").length)
        // From the Android ID only the MAC follows: a new identity keeps it with a new secret.
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "5a1e7c0ffee12345")
        // Clearing the aurora_device preferences forces a new identity. With the Android ID fixed,
        // both identities share the MAC but get different secrets.
        val fresh = { host.activity.getSharedPreferences("aurora_device", 0).edit().clear().commit(); JSONObject(host.page("getDevice") as String) }
        val (one, two) = fresh() to fresh()
        assertEquals(one.getString("mac"), two.getString("mac"))
        assertFalse(one.getString("secret") == two.getString("secret"))

        // localhost on the port of Site.base counts as another host. There the bridge returns an
        // empty identity and false.
        host.loadPage("http://localhost:${Uri.parse(Site.base).port}/app")
        assertEquals("", host.page("getDevice"))
        assertEquals(false, host.page("isTelevision"))
    }

    @Test
    fun aFailedMainPageShowsTheErrorPageWhereBackTakesTheDefaultPath() {
        val host = Host.start(load = false)
        // A port is bound and then closed by use, leaving a port nothing listens on, so the load
        // fails.
        val dead = ServerSocket(0).use { it.localPort }
        host.loadPage("http://127.0.0.1:$dead/app")
        assertTrue(shadowOf(host.web).lastLoadDataWithBaseURL.data.contains("Sem conexão com o servidor"))
        assertFalse(host.field<BootSplash>("bootSplash").isShowing())
        // On the error page, back finishes the activity instead of asking to press again.
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun backSendsEscapeOffTheRootAndAtTheRootExitsOnTheSecondPress() {
        val host = onTheSite()
        host.load(Site.base + "/app/filmes")
        val escapes = Site.escapes
        // Off the root path, back is handed to the page as an escape, which Site.escapes counts,
        // and the activity stays.
        host.key(KeyEvent.KEYCODE_BACK)
        assertEquals(escapes + 1, Site.escapes)
        assertFalse(host.activity.isFinishing)
        host.key(KeyEvent.KEYCODE_BACK)
        assertEquals("Pressione Voltar novamente para sair", ShadowToast.getTextOfLatestToast())
        assertFalse(host.activity.isFinishing)
        // A second press 1000 ms after the toast still counts as the exit press.
        host.pass(1000)
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun gamepadLinksOutsideAndFullScreenVideo() {
        val host = onTheSite()
        var clicks = 0
        // A focused native button shows that gamepad A clicks whatever has focus. B then acts as
        // back and triggers the exit toast.
        val button = Button(host.activity).apply { setOnClickListener { clicks++ } }
        (host.web.parent as FrameLayout).addView(button)
        button.requestFocus()
        host.key(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(1, clicks)
        host.key(KeyEvent.KEYCODE_BUTTON_B)
        assertEquals("Pressione Voltar novamente para sair", ShadowToast.getTextOfLatestToast())

        // A URL on another host opens outside as ACTION_VIEW, and the web view stays on /app.
        host.load("https://outro.example/promo")
        val out = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://outro.example/promo", out.dataString)
        assertEquals(Site.base + "/app", shadowOf(host.web).lastLoadedUrl)

        // Full screen puts a VideoView on top of the root and hides the web view. Back removes it
        // and shows the web view again.
        host.fullscreen()
        val root = host.web.parent as FrameLayout
        assertTrue(root.getChildAt(root.childCount - 1) is VideoView)
        assertEquals(View.GONE, host.web.visibility)
        host.key(KeyEvent.KEYCODE_BACK)
        assertFalse((0 until root.childCount).any { root.getChildAt(it) is VideoView })
        assertEquals(View.VISIBLE, host.web.visibility)
    }

    @Test
    fun localApiServesFramesFromTheCacheAndPassesOtherRequests() {
        val host = Host.start()
        // The request asks for the frame at t=31000 of the encoded video URL.
        val url = Site.base + "/local/thumb?url=" + Uri.encode(Site.base + "/video.mp4") + "&t=31000"
        val reads = Site.videoReads
        val first = host.fetch(url)!!
        assertEquals(200, first.statusCode)
        assertEquals("image/jpeg", first.mimeType)
        val jpeg = first.data.readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
        val afterFirst = Site.videoReads
        assertTrue(afterFirst > reads)
        // Identical bytes with no new video reads show that the second answer came from the cache.
        assertArrayEquals(jpeg, host.fetch(url)!!.data.readBytes())
        assertEquals(afterFirst, Site.videoReads)
        // null means the request is not intercepted.
        assertNull(host.fetch(Site.base + "/app"))
    }
}
