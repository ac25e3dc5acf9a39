/*
 * Runs under Robolectric and checks that PlatformApiHelper builds, reads and sets platform objects
 * with the values it is given. It covers a media style, remote user info, a binder, root window
 * insets, touch delegate regions, editor MIME types and styleable attribute data. The last two
 * calls have no assertions, so they pass as long as nothing throws.
 */
package androidx.tracing

import android.graphics.Rect
import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformApiHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun eachCallReachesTheMemberItNames() {
        assertNotNull(PlatformApiHelper.newDecoratedMediaCustomViewStyle())
        val user = PlatformApiHelper.newRemoteUserInfo("com.example.player", 12, 34)
        assertEquals("com.example.player", user.packageName)
        assertEquals(12, user.pid)
        assertEquals(34, user.uid)
        assertEquals("com.example.IService", PlatformApiHelper.newBinder("com.example.IService").interfaceDescriptor)

        val drawer = DrawerLayout(context)
        // assertSame only checks that the helper returns the very object the view's own getter
        // gives.
        assertSame(drawer.rootWindowInsets, PlatformApiHelper.getRootWindowInsets(drawer))
        val targets = mapOf(Region(Rect(0, 0, 10, 10)) to View(context), Region(Rect(10, 0, 20, 10)) to View(context))
        // Two regions mapped to two views must give a region count of 2.
        assertEquals(2, PlatformApiHelper.newTouchDelegateInfo(targets).regionCount)

        val editorInfo = EditorInfo()
        val types = arrayOf("image/png", "image/gif")
        PlatformApiHelper.setContentMimeTypes(editorInfo, types)
        // assertSame shows the array is stored as passed, without a copy.
        assertSame(types, editorInfo.contentMimeTypes)

        val attrs = intArrayOf(android.R.attr.orientation)
        val typed = context.obtainStyledAttributes(attrs)
        // The same TypedArray serves both views and is recycled only after the second call.
        PlatformApiHelper.saveAttributeDataForStyleable(RecyclerView(context), context, attrs, null, typed, 0, 0)
        PlatformApiHelper.saveAttributeDataForStyleable(ViewPager2(context), context, attrs, null, typed, 0, 0)
        typed.recycle()
    }
}
