/*
 * Shows an ad's landing page in a full-screen WebView that onCreate builds.
 */
package ad.browser

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 广告落地页：用WebView打开 url
 */
open class AdBrowserActivity : Activity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, pages the user follows load in this WebView.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Without a url extra the page stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
