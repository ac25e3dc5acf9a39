/*
 * Runs SplashScreen under Robolectric against a real ApiServer on the port of the api_url
 * resource, so the app's requests reach it. The tests cover a version that leads to the main
 * screen, a server with no site, no server at all, a newer version whose dialog downloads the APK
 * and starts the installer, and a version answer that arrives after the splash delay. Each test
 * starts its own server, and stopServer shuts it down afterwards.
 */
package com.example.mybet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.koushikdutta.ion.Ion
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val port = Uri.parse(app.getString(R.string.api_url)).port
    private val product = "67d269b9c264b5a09dd266cf"
    /**
     * Null when no server is running, so stopServer skips it.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts SplashScreen, lets its requests finish, then lets its 2 s delay pass (first, if [answersLate]). */
    private fun startSplash(answersLate: Boolean = false): SplashScreen {
        val activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        if (answersLate) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        var quiet = 0
        // Ion works off the main looper, so this polls up to 400 times 25 ms, about 10 s. It stops
        // only after 20 quiet polls in a row, since the version request starts only once the
        // product answer arrives, and one zero count could fall between them.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (Ion.getDefault(activity).getPendingRequestCount(activity) == 0) quiet + 1 else 0
            if (quiet == 20) break
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        return activity
    }

    @Test
    fun currentVersionOpensMainScreenWithSiteUrl() {
        server = ApiServer.start("$port", "369Superslot", product, "67d269c3ad937d746623ade9")
        val splash = startSplash()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, next.component?.className)
        // The URL is exactly the domain from the server's /url answer.
        assertEquals("http://localhost:$port?app=android", next.getStringExtra("GET_URL"))
    }

    @Test
    fun missingUrlShowsMessageAndOpensNothing() {
        // With only a port the server knows no site, and the toast shows the message from its /url
        // answer.
        server = ApiServer.start("$port")
        assertNull(shadowOf(startSplash()).nextStartedActivity)
        assertEquals("No site is configured", ShadowToast.getTextOfLatestToast())

        // With the server gone the connection fails, and the toast carries the connection error
        // text.
        server?.stop(0)
        server = null
        val splash = startSplash()
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused", ignoreCase = true))
    }

    @Test
    fun newerVersionDownloadsApkAndStartsInstaller() {
        // A small temporary file with known bytes, so the downloaded copy can be compared with it.
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit(); writeBytes(byteArrayOf(80, 75, 3, 4, 42)) }
        server = ApiServer.start("$port", "369Superslot", product, "newer", apk.path)
        val splash = startSplash()

        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // The update dialog is built with Compose, so the button is found by its text through the
        // semantics tree.
        click(root, "อัพเดทเวอร์ชั่น")
        // Waits up to 200 times 25 ms for the download to finish; peek leaves the started intent
        // in place for the check below.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(splash).peekNextStartedActivity() != null) break
            Thread.sleep(25)
        }

        // The saved file is named after the path from /system/version/android: name, product and
        // version joined by hyphens.
        val name = "369Superslot-$product-newer.apk"
        assertArrayEquals(apk.readBytes(), File(splash.filesDir, name).readBytes())
        val installer = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data?.scheme)
        // The installer gets a content URI under this provider authority, not a file path.
        assertEquals(
            "com.example.mybet.APPprod67c15ea607478497673149ce.prod67c15ea607478497673149ce.provider",
            installer.data?.authority
        )
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun versionArrivingAfterTheDelayStillShowsUpdateDialog() {
        // No APK is given here, since only the dialog is checked.
        server = ApiServer.start("$port", "369Superslot", product, "newer")
        val splash = startSplash(answersLate = true)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    private fun click(view: View, label: String) {
        // Compose roots are searched through their semantics, and the matching node's click action
        // is called directly.
        if (view is ViewRootForTest) {
            val node = find(view.semanticsOwner.rootSemanticsNode, label)!!
            node.config[SemanticsActions.OnClick].action!!.invoke()
            return
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) click(view.getChildAt(i), label)
    }

    /**
     * Depth-first, returning the first node whose text list has exactly this label and that also
     * has a click action.
     */
    private fun find(node: SemanticsNode, label: String): SemanticsNode? =
        if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true &&
            node.config.contains(SemanticsActions.OnClick)) node
        else node.children.firstNotNullOfOrNull { find(it, label) }
}
