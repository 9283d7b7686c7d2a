package br.com.elbefen.aurora

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import br.com.elbefen.aurora.stubs.Host
import br.com.elbefen.aurora.stubs.UpdateSite
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import androidx.core.content.FileProvider

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * A getter, so each use reads the current application's shadow package manager.
     */
    private val pm get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @Before
    fun freshDevice() {
        // A process has one cache dir; FileProvider would keep the one of an earlier test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Installs start out not allowed, so each test that needs them grants them itself.
        pm.setCanRequestPackageInstalls(false)
    }

    /**
     * The line is split on spaces and offered to each Host area until one takes it; the test fails
     * when none does.
     */
    private fun Host.cmd(line: String) = assertTrue(Host.areas.any { it.command(this, line.split(" ")) })

    /** Lets the updater's worker threads answer; the main looper runs what they post. */
    private fun Host.until(what: () -> Boolean) {
        // Polls up to 3000 times with a real 10 ms sleep (about 30 s), running the main looper
        // each time without moving its clock.
        repeat(3000) { if (what()) return; Thread.sleep(10); idle() }
        fail("timed out")
    }

    /**
     * The notice counts as shown while the text "Agora não" is visible.
     */
    private val Host.notice: Boolean get() = texts().contains("Agora não")

    /** Three seconds after a resume the updater asks the server; waits for the notice, or a while for none. */
    private fun Host.check(shows: Boolean = true) {
        // The server's count of requests is read before the clock moves, so only a new request
        // ends the wait below.
        val asked = UpdateSite.asked
        // 3000 ms of looper clock pass in 30 steps of 100 ms.
        pass(3000)
        until { UpdateSite.asked > asked }
        // With no notice expected, a short real wait lets a late answer arrive before the caller
        // asserts.
        if (shows) until { notice } else { Thread.sleep(300); idle() }
    }

    /**
     * Pausing and resuming the activity makes the updater check again.
     */
    private fun Host.resume() { controller.pause().resume(); idle() }

    /**
     * Each call takes the next started activity off the shadow's queue, so one intent is seen only
     * once; null when there is none.
     */
    private fun Host.started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun newerVersionShowsTheNoticeAfterThreeSecondsAndBackGivesFocusBack() {
        // Frames run as the clock passes, so only pass() moves it: the check comes 3 s after the start.
        ShadowChoreographer.setPaused(true)
        val host = Host.start().apply { cmd("update") }
        // At 2.5 s the check has not run yet, so no notice can show.
        host.pass(2500)
        val before = host.focused()
        assertFalse(host.notice)
        host.check()
        assertTrue(host.texts().containsAll(listOf("Nova versão 1.47.0 disponível", "Atualizar", "Agora não")))
        assertTrue(host.texts().any { it.contains("Busca de canais por voz") })
        assertEquals("Atualizar", (host.focused() as android.widget.TextView).text)
        assertTrue(host.activity.updater.isOpen())
        host.key(KeyEvent.KEYCODE_BACK)
        assertFalse(host.notice)
        // After Back, dismiss() returns false because the notice is already closed.
        assertFalse(host.activity.updater.dismiss())
        // Focus returns to the view that held it before the notice opened.
        assertSame(before, host.focused())
        // The same version is not offered twice in one run.
        host.resume(); host.check(shows = false)
        assertFalse(host.notice)
    }

    @Test
    fun updateDownloadsIntoCacheAsksTheInstallAndKeepsTheFileUntilInstalled() {
        pm.setCanRequestPackageInstalls(true)
        val host = Host.start().apply { cmd("update") }
        host.check()
        // Center presses the focused button, which is "Atualizar".
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        var install: Intent? = null
        host.until { install = host.started(); install != null }
        val act = host.activity
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The file is shared through the app's FileProvider authority under the updates path,
        // named with the version the server offers.
        assertEquals("content://${act.packageName}.fileprovider/updates/aurora-207.apk", install!!.data.toString())
        assertFalse(host.notice)
        val apk = File(act.cacheDir, "updates/aurora-207.apk")
        // The cached file has the same length as the stub's update.apk.
        assertEquals(File("stubs/data/update.apk").length(), apk.length())
        act.clearTempCache()
        // The pending update survives clearTempCache.
        assertTrue(apk.exists() && act.updater.hasPending)
        // Back from the installer without installing: asked again.
        host.resume()
        assertEquals(Intent.ACTION_VIEW, host.started()?.action)
        // Installed: the pending file goes.
        shadowOf(act.packageManager).getInternalMutablePackageInfo(act.packageName).longVersionCode = 207
        host.resume()
        assertFalse(apk.exists() || act.updater.hasPending)
    }

    @Test
    fun installsNotAllowedYetOpenTheSettingFirst() {
        val host = Host.start().apply { cmd("update") }
        host.check()
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        var asked: Intent? = null
        host.until { asked = host.started(); asked != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked!!.action)
        // The setting opens for this package only, through a package: URI.
        assertEquals("package:${host.activity.packageName}", asked!!.dataString)
        pm.setCanRequestPackageInstalls(true)
        host.resume()
        // Once installs are allowed, the next resume goes straight to the install intent.
        assertEquals(Intent.ACTION_VIEW, host.started()?.action)
    }

    @Test
    fun aFailedDownloadOffersARetry() {
        val host = Host.start().apply { cmd("update") }
        pm.setCanRequestPackageInstalls(true)
        host.check()
        // This comes after the notice is shown and before the button is pressed, so the download
        // that follows is expected to fail.
        host.cmd("update off")
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // While it downloads, focus stays in the notice.
        assertTrue((host.focused() as android.widget.TextView).text in listOf("Agora não", "Tentar novamente"))
        host.until { host.texts().contains("Não foi possível baixar a atualização.") }
        assertFalse(host.activity.updater.hasPending)
        assertEquals("Tentar novamente", (host.focused() as android.widget.TextView).text)
        // This makes the server answer again before the retry is pressed.
        host.cmd("update 207")
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        host.until { host.started()?.action == Intent.ACTION_VIEW }
    }

    @Test
    fun sameVersionOrServerDownShowsNothing() {
        val host = Host.start().apply { cmd("update") }
        // The server now offers the version code of this build.
        host.cmd("update ${BuildConfig.VERSION_CODE}")
        host.check(shows = false)
        assertFalse(host.notice)
        host.cmd("update off")
        host.resume(); host.check(shows = false)
        assertFalse(host.notice)
        // A check that gets nothing keeps the activity running.
        assertFalse(host.activity.isFinishing)
    }
}
