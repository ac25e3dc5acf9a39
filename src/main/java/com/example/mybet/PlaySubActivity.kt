/*
 * Hosts a web page in a WebView, with a floating button that can be dragged after a long press and
 * tapped to leave. onCreate reads the target and default addresses from the launching intent, sets
 * up the WebView and a progress dialog, then wires up the button. The touch handler, the layout
 * listener and the configuration handler share the saved button position and the cached screen and
 * button sizes, and all of them clamp the button inside the screen. Leaving goes through a
 * confirmation dialog. A page whose address equals the default address plus a slash hands control
 * back to MainSubActivity.
 */
package com.example.mybet

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.window.layout.WindowInfoTracker

class PlaySubActivity : ComponentActivity() {
    private lateinit var draggableButton: ImageButton
    private var screenWidth = 0
    private var screenHeight = 0
    private var buttonWidth = 0
    private var buttonHeight = 0

    /**
     * Offset from the finger's raw screen position to the button's top-left corner, captured on
     * ACTION_DOWN so the button keeps the point where it was grabbed while it moves.
     */
    private var dX = 0f
    private var dY = 0f

    private var isDragging = false
    /**
     * Set by the delayed runnable 500 ms after ACTION_DOWN; while it is false, ACTION_MOVE leaves
     * the button where it is.
     */
    var isLongPress = false

    /**
     * Created while the activity is constructed on the main thread, so the long-press runnable
     * also runs there.
     */
    val handler = Handler()

    /**
     * Last known button position; it stays null until a touch ends or a state restore fills it,
     * and that decides between clamping to it and the top-right default.
     */
    var savedX: Float? = null
    var savedY: Float? = null
    private lateinit var myPlayWebView: WebView
    private var url = ""
    private var urlDefault = ""

    private lateinit var windowInfoTracker: WindowInfoTracker

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        windowInfoTracker = WindowInfoTracker.getOrCreate(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        windowInfoTracker.windowLayoutInfo(this)

        // Force a fixed window size on this particular display resolution
        val (width, height) = getScreenSize()
        if (width == 2200 && height == 2322) {
            setFixedScreenSize(1080, 1920)
        }

        setContentView(R.layout.activity_play_sub)

        myPlayWebView = findViewById(R.id.myPlayWebView)
        draggableButton = findViewById(R.id.draggable_button)

        // Both helpers use the lateinit views assigned just above, so they must run after the
        // findViewById calls.
        webView()
        draggableButton()
    }
    /**
     * Back shows a confirmation dialog instead of leaving; only the Yes button destroys the
     * WebView and falls through to the default back handling.
     */
    override fun onBackPressed() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.custom_back_dialog, null)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
        val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)

        btnNo.setOnClickListener {
            dialog.dismiss()
        }

        btnYes.setOnClickListener {
            myPlayWebView.destroy()
            dialog.dismiss()
            super.onBackPressed()
        }

        dialog.show()
    }
    @SuppressLint("SetJavaScriptEnabled")
    private fun webView() {
        val extras = intent.extras
        val extraUrl = extras?.get("EXTRA_URL")
        // Everything from "?app" onward is cut, so "a/b?app=x" becomes "a/b"; with no "?app" the
        // whole text is kept, and a missing extra becomes the text "null".
        urlDefault = extras?.get("DEFAULT_URL").toString().substringBefore("?app")
        url = extraUrl.toString()

        val progressDialog = Dialog(this)
        progressDialog.apply {
            setContentView(R.layout.custom_progress_dialog)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Not cancelable, so only progress reaching 100 or the default-page redirect closes
            // it.
            setCancelable(false)
        }

        myPlayWebView.apply {
            webViewClient = WebViewClient()
            settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
                allowFileAccess = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    val thisUrl = view?.url!!
                    // Returning to the default page goes back to the main screen
                    if (thisUrl == "${urlDefault}/") {
                        // CLEAR_TASK together with NEW_TASK clears the current task, so this
                        // activity does not stay behind MainSubActivity.
                        val intent = Intent(this@PlaySubActivity, MainSubActivity::class.java).apply {
                            putExtra("GET_URL", urlDefault)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }
                        startActivity(intent)
                        progressDialog.dismiss()
                        myPlayWebView.destroy()
                    }
                }
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    Log.w("WebChromeClient", "newProgress $newProgress")
                    super.onProgressChanged(view, newProgress)

                    // The dialog opens on any progress below 100 if it is not already up, for
                    // example at 10, and closes at 100; values in between leave it as it is.
                    if (newProgress < 100 && !progressDialog.isShowing) {
                        progressDialog.show()
                    }

                    if (newProgress == 100) {
                        progressDialog.dismiss()
                    }
                }
            }
            // The qualified this selects the activity's url field; inside apply, a bare url would
            // resolve to the WebView's own url property.
            loadUrl(this@PlaySubActivity.url)
        }
    }

    fun Activity.getScreenSize(): Pair<Int, Int> {
        val displayMetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        return Pair(width, height)
    }

    /**
     * Overrides the window's layout width and height in pixels; assigning window.attributes again
     * is what applies the changed params.
     */
    fun Activity.setFixedScreenSize(width: Int, height: Int) {
        Log.w("aaa--", "------->setFixedScreenSize")
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        val params = window.attributes
        params.width = width  // 고정할 화면 폭
        params.height = height  // 고정할 화면 높이
        window.attributes = params
    }

    fun draggableButton() {
        val layout = findViewById<View>(android.R.id.content)

        // Runs after layout, when real screen and button sizes are known, and places the button
        // either at the clamped saved position or in the top-right corner.
        layout.viewTreeObserver.addOnGlobalLayoutListener {
            updateScreenDimensions()

            if (savedX != null && savedY != null) {
                // coerceIn keeps the button fully on screen; for example, a savedX of 1000 with a
                // screen width of 1080 and a button width of 144 becomes 936.
                draggableButton.x = savedX!!.coerceIn(
                    0f,
                    (screenWidth - buttonWidth).toFloat()
                )
                draggableButton.y = savedY!!.coerceIn(
                    0f,
                    (screenHeight - buttonHeight).toFloat()
                )
            } else {
                resetButtonPosition(draggableButton)
            }
            layout.viewTreeObserver.removeOnGlobalLayoutListener { }
        }

        // Dragging is only enabled after a long press
        val longPressRunnable = Runnable {
            isLongPress = true
        }

        draggableButton.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // For example, a button at x 936 touched at rawX 1000 gives a dX of -64;
                    // moving the finger to rawX 700 then places the button at x 636.
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    isDragging = false
                    isLongPress = false

                    handler.postDelayed(longPressRunnable, 500)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isLongPress) {
                        val newX = event.rawX + dX
                        val newY = event.rawY + dY

                        val constrainedX = newX.coerceIn(
                            0f,
                            (screenWidth - buttonWidth).toFloat()
                        )
                        val constrainedY = newY.coerceIn(
                            0f,
                            (screenHeight - buttonHeight).toFloat()
                        )

                        view.x = constrainedX
                        view.y = constrainedY
                        isDragging = true
                    }
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Cancels the pending runnable so a short tap cannot turn into a long press
                    // after the finger lifts.
                    handler.removeCallbacks(longPressRunnable)

                    // Only a release within 500 ms without movement counts as a tap, and
                    // performClick then triggers the click listener below.
                    if (!isLongPress && !isDragging) {
                        view.performClick()
                    }
                    // Stored on every release, including plain taps, so later layouts and
                    // configuration changes return the button to this spot.
                    savedX = view.x
                    savedY = view.y
                    true
                }

                else -> false
            }
        }
        // Tapping the button opens the same exit confirmation as the back key.
        draggableButton.setOnClickListener {
            onBackPressed()
        }
    }
    /**
     * The screen size updates at once, but the button size is read in a posted runnable after the
     * view is measured, so clamping done right after this call may still use the previous button
     * size.
     */
    private fun updateScreenDimensions() {
        val metrics = resources.displayMetrics
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        draggableButton.post {
            buttonWidth = draggableButton.width
            buttonHeight = draggableButton.height
        }
    }

    /**
     * Stores the button position under the keys that onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putFloat("button_x", draggableButton.x)
        outState.putFloat("button_y", draggableButton.y)
    }

    /**
     * Places the button in the top-right corner; with a screen width of 1080 and a button width of
     * 144, x becomes 936 and y becomes 0.
     */
    private fun resetButtonPosition(button: ImageButton) {
        buttonWidth = button.width
        buttonHeight = button.height
        button.x = (screenWidth - buttonWidth).toFloat()
        button.y = 0f
    }

    /**
     * Filling savedX and savedY here makes the layout listener clamp the button to the restored
     * position instead of resetting it.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedX = savedInstanceState.getFloat("button_x")
        savedY = savedInstanceState.getFloat("button_y")
    }

    /**
     * Runs when the activity handles a configuration change itself; it re-clamps the saved
     * position against the new screen size and leaves the button alone if nothing has been saved
     * yet.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenDimensions()

        savedX?.let { draggableButton.x = it.coerceIn(0f, (screenWidth - buttonWidth).toFloat()) }
        savedY?.let { draggableButton.y = it.coerceIn(0f, (screenHeight - buttonHeight).toFloat()) }
    }
}
