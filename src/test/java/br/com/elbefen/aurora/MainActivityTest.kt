package br.com.elbefen.aurora

import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheTvPathWithBootSplashBridgeAndSite() {
        // The device is a TV box: leanback, as the launcher in stubs/ sets it too.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(isTelevision(activity))
        val root = activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup
        val frame = root.getChildAt(0) as android.view.ViewGroup
        val web = (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<WebView>().single()
        val shadow = shadowOf(web)
        assertNotNull(shadow.getJavascriptInterface("AuroraNative"))
        assertEquals("https://aurora-iptv.example/app", shadow.lastLoadedUrl)
        // The boot splash is the last child on top, visible while the page boots.
        assertEquals(View.VISIBLE, frame.getChildAt(frame.childCount - 1).visibility)
    }
}
