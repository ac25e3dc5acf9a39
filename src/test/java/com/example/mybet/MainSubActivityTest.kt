/*
 * Drives MainSubActivity under Robolectric, starting it with a GET_URL extra. Each test calls the
 * WebView's chrome and view clients by hand through the shadow. It checks the progress dialog, the
 * reload on a 502, the hand-off to PlaySubActivity after a redirect page, links sent to other
 * apps, back key handling, events from the page's JavaScript bridge, and the file chooser. JUnit
 * builds a new instance per test, so each test gets its own activity and WebView.
 */
package com.example.mybet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainSubActivityTest {
    private val site = "http://localhost:8089"
    /**
     * The start URL carries the same ?app=android query that ApiServer's /url answer adds to the
     * site.
     */
    private val url = "$site?app=android"
    private val activity = Robolectric.buildActivity(
        MainSubActivity::class.java,
        Intent().putExtra("GET_URL", url)
    ).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.myWebView)
    /**
     * The shadow records the last loaded URL, the clients the activity installed, evaluated
     * JavaScript and destroy calls.
     */
    private val web = shadowOf(webView)

    /** The page finishes loading as the WebView would report it: its title arrives. */
    private fun visit(page: String) {
        webView.loadUrl(page)
        web.webChromeClient.onReceivedTitle(webView, "title")
    }

    private fun back() {
        // A full press, down then up, so the activity sees the back key whichever of the two
        // events it handles.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun loadsUrlWithSettingsProgressAndReloadOn502() {
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" Mobile"))

        // Progress below 100 shows the loading dialog; progress 100 hides it.
        web.webChromeClient.onProgressChanged(webView, 40)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        webView.loadUrl("$site/casino")
        // A 404 leaves the current page in place, while a 502 loads the start URL again rather
        // than the failing page.
        web.webViewClient.onReceivedHttpError(webView, request, response(404))
        assertEquals("$site/casino", web.lastLoadedUrl)
        web.webViewClient.onReceivedHttpError(webView, request, response(502))
        assertEquals(url, web.lastLoadedUrl)
    }

    /**
     * Only the URL and main-frame flag matter here; the other members return fixed values.
     */
    private val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(site)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A response with the given status and a matching reason phrase, no headers and no body.
     */
    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "error $status", emptyMap(), null)

    @Test
    fun pageAfterRedirectOpensPlayScreenAndReturnsToCategory() {
        // The redirect page alone starts nothing; the next page, on another host, goes to
        // PlaySubActivity. DEFAULT_URL is then the bare site without the query, and the WebView
        // returns to /casino, the page visited before the redirect.
        visit("$site/casino")
        visit("$site/redirect?game=1")
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        visit("https://games.example/play/1")

        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlaySubActivity::class.java.name, play.component?.className)
        assertEquals("https://games.example/play/1", play.getStringExtra("EXTRA_URL"))
        assertEquals(site, play.getStringExtra("DEFAULT_URL"))
        assertEquals("$site/casino", web.lastLoadedUrl)
    }

    @Test
    fun outsideLinksOpenOutsideAndWebViewReturns() {
        // A link of this kind is handed to another app as intent data, and the WebView falls back
        // to the start URL.
        visit("https://line.me/R/ti/p/abc")
        assertEquals(Uri.parse("https://line.me/R/ti/p/abc"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(url, web.lastLoadedUrl)

        // A checkout URL containing peer2pay opens a store page for a fixed package instead.
        visit("https://pay.example/peer2pay/checkout")
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.snocko.peer2pay", store.dataString)

        visit("$site/slot")
        // A tg: resolve link becomes a t.me link, and the WebView returns to /slot, the last site
        // page.
        visit("tg:resolve?domain=mybet_support")
        assertEquals("https://t.me/mybet_support", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("$site/slot", web.lastLoadedUrl)
    }

    @Test
    fun backReloadsSignalsPageOrAsksToExit() {
        // Back on /profile/downline reloads the start URL.
        webView.loadUrl("$site/profile/downline")
        back()
        assertEquals(url, web.lastLoadedUrl)

        // Back on /home sends the page a CustomEvent with key onBackButton and stays.
        webView.loadUrl("$site/home")
        back()
        assertTrue(web.lastEvaluatedJavascript.contains("new CustomEvent('eventFromAndroid', { detail: { key: 'onBackButton' } })"))

        // Back on any other page asks to exit. No only closes the dialog; a second back followed
        // by Yes destroys the WebView and finishes the activity.
        webView.loadUrl("https://other.example/")
        back()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(dialog.isShowing)
        back()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(web.wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageEventsRestartMainScreenOrAskToExit() {
        // The page reaches the activity through the object registered under this name.
        val bridge = web.getJavascriptInterface("AndroidInterface") as MainSubActivity.WebAppInterfaceInWebView
        bridge.onEventFromWebsite("CLOSE_WINDOW")
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, restart.component?.className)
        assertEquals(url, restart.getStringExtra("GET_URL"))
        // Masking with and ignores any other flags the restart intent carries.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, restart.flags and flags)

        bridge.onEventFromWebsite("OPEN_DIALOG_EXIT_APP")
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(web.wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensPickerAndHandsPickedFilesToPage() {
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }
        // Returning true means the activity handles the chooser and will answer through the
        // callback.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, callback, null))

        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("*/*", request.type)
        val a = Uri.parse("content://files/a.png")
        val b = Uri.parse("content://files/b.pdf")
        // Two picks arrive as ClipData items, and the callback must receive them in the same
        // order.
        val result = Intent().apply { clipData = android.content.ClipData.newRawUri("", a).apply { addItem(android.content.ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(a, b), picked)
    }
}
