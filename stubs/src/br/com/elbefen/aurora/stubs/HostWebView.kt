// Stand-in for the WebView engine's part that Robolectric's WebView lacks: every script that the app evaluates
// reaches the Host, which lets the site stand-in answer it as the page would, every URL the app loads is
// played through the app's WebViewClient by the Host, and a page loaded from data is shown by the Host.
package br.com.elbefen.aurora.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Host.current?.onScript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Host.current?.onLoadUrl(url)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        Host.current?.onLoadData(data)
    }
}
