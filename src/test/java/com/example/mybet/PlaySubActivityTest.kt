/*
 * Drives PlaySubActivity under Robolectric with a game URL and the site URL. It checks the loading
 * dialog and the return to MainSubActivity once a site page loads. It also checks that a tap or
 * back asks before leaving, that a long press drags the floating button while keeping it on
 * screen, and that its place survives recreation and rotation. The activity, webView and button
 * properties are getters because recreate replaces the activity, so each read finds the current
 * views.
 */
package com.example.mybet

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlaySubActivityTest {
    private val site = "http://localhost:8089"
    private val game = "https://games.example/play/1"
    private val controller = Robolectric.buildActivity(
        PlaySubActivity::class.java,
        Intent().putExtra("EXTRA_URL", game).putExtra("DEFAULT_URL", site)
    ).setup()
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.myPlayWebView)
    private val button get() = activity.findViewById<ImageButton>(R.id.draggable_button)

    private fun touch(action: Int, x: Float, y: Float) {
        // Down time and event time are both now, with no meta state.
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun loadsGameAndReturnsToMainScreenOnSitePage() {
        val web = shadowOf(webView)
        assertEquals(game, web.lastLoadedUrl)
        web.webChromeClient.onProgressChanged(webView, 10)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        webView.loadUrl("$game/lobby")
        web.webChromeClient.onReceivedTitle(webView, "lobby")
        // A page on the game host starts nothing; a page under DEFAULT_URL starts MainSubActivity
        // with that URL as GET_URL.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        webView.loadUrl("$site/")
        web.webChromeClient.onReceivedTitle(webView, "home")
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, main.component?.className)
        assertEquals(site, main.getStringExtra("GET_URL"))
    }

    @Test
    fun tapOrBackAsksBeforeLeaving() {
        // Down and up at once, with no delay in between, count as a tap and open the exit dialog.
        touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(MotionEvent.ACTION_UP, 5f, 5f)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(activity.isFinishing)

        // Back opens the same dialog; Yes destroys the WebView and finishes.
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_yes).performClick()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun longPressDragsWithinScreenAndPlaceSurvives() {
        val metrics = activity.resources.displayMetrics
        val maxX = (metrics.widthPixels - button.width).toFloat()
        // The button starts at the right edge, its x equal to the screen width minus its own
        // width.
        assertEquals(maxX, button.x)

        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        // A move before the long-press delay leaves the button where it is.
        touch(MotionEvent.ACTION_MOVE, -100f, 60f)
        assertEquals(maxX, button.x)
        // After 500 ms the press counts as long, and later moves drag the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        touch(MotionEvent.ACTION_MOVE, -100f, 60f)
        // A move far to the left is clamped to x 0, and letting go after a drag opens no dialog.
        touch(MotionEvent.ACTION_MOVE, -5000f, 60f)
        touch(MotionEvent.ACTION_UP, -5000f, 60f)
        assertEquals(0f, button.x)
        assertEquals(60f, button.y)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        controller.recreate()
        // Idling runs any work the new activity posted before it puts the button back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, button.x)
        assertEquals(60f, button.y)

        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // A drag far downwards stops where the button's bottom meets the screen's bottom.
        touch(MotionEvent.ACTION_MOVE, 0f, 5000f)
        touch(MotionEvent.ACTION_UP, 0f, 5000f)
        val bottom = button.y
        assertEquals((metrics.heightPixels - button.height).toFloat(), bottom)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        shadowOf(Looper.getMainLooper()).idle()
        val landscapeBottom = (activity.resources.displayMetrics.heightPixels - button.height).toFloat()
        // The shorter landscape screen pulls a button left at the portrait bottom up to the new
        // bottom.
        assertTrue(landscapeBottom < bottom)
        assertEquals(landscapeBottom, button.y)
    }
}
