/*
 * Static wrappers that each either construct an Android platform object from their arguments, read
 * one value from a given view, set a field, or forward a call to a given widget. No method keeps
 * state or depends on another, so they can be called in any order.
 */
package androidx.tracing;

import androidx.recyclerview.widget.RecyclerView;

public final class PlatformApiHelper {
  public static android.app.Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
    return new android.app.Notification.DecoratedMediaCustomViewStyle();
  }

  /**
   * The pid and uid are passed to the constructor unchanged.
   */
  public static android.media.session.MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
    return new android.media.session.MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
  }

  public static android.os.Binder newBinder(String descriptor) {
    return new android.os.Binder(descriptor);
  }

  /**
   * Returns the drawer's own result with no fallback value.
   */
  public static android.view.WindowInsets getRootWindowInsets(androidx.drawerlayout.widget.DrawerLayout drawerlayout) {
    return drawerlayout.getRootWindowInsets();
  }

  public static android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(java.util.Map targetmap) {
    return new android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo(targetmap);
  }

  /**
   * The array reference itself is stored, so later writes into mimetypes show through editorinfo.
   */
  public static void setContentMimeTypes(android.view.inputmethod.EditorInfo editorinfo, String[] mimetypes) {
    editorinfo.contentMimeTypes = mimetypes;
  }

  /**
   * All six arguments go through unchanged.
   */
  public static void saveAttributeDataForStyleable(RecyclerView recyclerview, android.content.Context context, int[] styleable, android.util.AttributeSet attributeset, android.content.res.TypedArray typedarray, int defStyleAttr, int defStyleRes) {
    recyclerview.saveAttributeDataForStyleable(context, styleable, attributeset, typedarray, defStyleAttr, defStyleRes);
  }

  /**
   * Differs from the RecyclerView overload only in the receiver's type.
   */
  public static void saveAttributeDataForStyleable(androidx.viewpager2.widget.ViewPager2 viewpager2, android.content.Context context, int[] styleable, android.util.AttributeSet attributeset, android.content.res.TypedArray typedarray, int defStyleAttr, int defStyleRes) {
    viewpager2.saveAttributeDataForStyleable(context, styleable, attributeset, typedarray, defStyleAttr, defStyleRes);
  }
}
