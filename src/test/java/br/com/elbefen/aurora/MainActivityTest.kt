/*
 * Starts the app without loading and checks the TV path: the WebView carries the AuroraNative
 * bridge and has loaded Site.base + "/app", and the top-most child beside it is visible.
 */
package br.com.elbefen.aurora

import android.view.View
import br.com.elbefen.aurora.stubs.Host
import br.com.elbefen.aurora.stubs.Site
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheTvPathWithBootSplashBridgeAndSite() {
        val host = Host.start(load = false)
        assertTrue(isTelevision(host.activity))
        val shadow = shadowOf(host.web)
        assertNotNull(shadow.getJavascriptInterface("AuroraNative"))
        assertEquals(Site.base + "/app", shadow.lastLoadedUrl)
        // The boot splash is the last child on top, visible while the page boots.
        val root = host.web.parent as android.view.ViewGroup
        assertEquals(View.VISIBLE, root.getChildAt(root.childCount - 1).visibility)
    }
}
