/*
 * Shows a web page in a full-screen WebView and steers where its navigation goes. The start
 * address comes in the launching Intent. onCreate binds the view, and webView() sets up the
 * settings, the JavaScript bridge, the file picker and the chrome client, then loads the page.
 * onReceivedTitle checks each page address: it hands some pages to outside apps, remembers the
 * last section page in patchUrl, and sends the page that follows a run of "/redirect" pages to
 * PlaySubActivity. The fields url, urlDefault, patchUrl and count are shared state that these
 * callbacks read and change.
 */
package com.example.mybet

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainSubActivity : ComponentActivity() {

    private lateinit var myWebViewMain: WebView
    /**
     * Counts the received titles whose address contains "/redirect". It goes back to 0 once the
     * next page has been forwarded.
     */
    private var count = 0
    private var alertDialog : AlertDialog? = null
    /**
     * Start address taken from the GET_URL extra. It is the page to go back to when patchUrl is
     * empty, and it is reloaded after a main-frame 502.
     */
    private var url = ""
    /**
     * Last address seen under urlDefault plus a section path such as "/casino". It is empty until
     * one is seen; once set, it is chosen over url as the page to go back to.
     */
    private var patchUrl = ""
    /**
     * Holds url up to, but not including, the first "?app". For example, "base?app=1&x=2" gives
     * "base". If there is no "?app", the whole url is kept.
     */
    private var urlDefault = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake while this window is in front.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main_sub)

        myWebViewMain = findViewById(R.id.myWebView)
        // Must run after myWebViewMain is assigned, because webView() configures that view and
        // loads it.
        webView()

    }
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        myWebViewMain.url?.let { Log.w("myWebView", it) }
        Log.w("url", url)
        // Cases are checked in order. A downline page goes back to url even when it also contains
        // urlDefault. Any other page containing urlDefault (case ignored) gets a back event sent
        // to the page, and the activity stays open. Every other page gets the exit confirmation.
        when {
            myWebViewMain.url?.contains("profile/downline") == true -> myWebViewMain.loadUrl(url)
            myWebViewMain.url?.contains(urlDefault,true) == true -> {
                Log.w("เข้าป่าววะ","ถ้ามาถึงตรงนี้เข้า")
                emitEventToJavaScript("eventFromAndroid","onBackButton")
            }
            else -> {
                Log.w("เข้าป่าววะ","ไม่เข้าแม่งเข้า else")
                val dialogView: View =
                    LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)

                val builder = AlertDialog.Builder(this).setView(dialogView)
                val dialog = builder.create()
                // Transparent window background, so only the custom layout's own shape is drawn.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
                val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)

                btnNo.setOnClickListener {
                    dialog.dismiss()
                }

                btnYes.setOnClickListener {
                    // Yes destroys the WebView first, then closes the dialog and finishes the
                    // activity.
                    myWebViewMain.destroy()
                    dialog.dismiss()
                    finish()
                }

                dialog.show()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun webView() {
        val extras = intent.extras
        url = extras?.get("GET_URL").toString()
        urlDefault = url.substringBefore("?app")
        // Holds the WebView's pending file callback from onShowFileChooser until the picker result
        // arrives. It is a local that both lambdas capture.
        var filePickerCallback: ValueCallback<Array<Uri>>? = null

        // Registered while onCreate runs, since the Activity Result API needs registration before
        // the activity is started. The chosen Uris, or null on cancel, go straight back to the
        // WebView.
        val launcher: ActivityResultLauncher<String> =
            registerForActivityResult(ActivityResultContracts.GetMultipleContents(),
                ActivityResultCallback { uris: List<Uri>? ->
                    filePickerCallback?.onReceiveValue(uris?.toTypedArray())

                })

        val context = this
        val progressDialog = Dialog(context)
        progressDialog.setContentView(R.layout.custom_progress_dialog)
        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The progress dialog can't be cancelled by the user. Only onProgressChanged shows and
        // dismisses it.
        progressDialog.setCancelable(false)

        /**
         * myWebView Config
         */
        myWebViewMain.settings.javaScriptEnabled = true
        myWebViewMain.settings.loadWithOverviewMode = true
        myWebViewMain.settings.useWideViewPort = true
        myWebViewMain.settings.domStorageEnabled = true
        myWebViewMain.settings.allowFileAccess = true
        // Makes onEventFromWebsite callable from page scripts as window.AndroidInterface. The
        // bridge gets url, patchUrl and count as they stand at this point.
        myWebViewMain.addJavascriptInterface(
            WebAppInterfaceInWebView(context, url, patchUrl,count, myWebViewMain), "AndroidInterface"
        )
        myWebViewMain.settings.setSupportZoom(true)
        val webSettings = myWebViewMain.settings
        val userAgent = webSettings.userAgentString
        // Adds " Mobile" to the default user agent rather than replacing it.
        webSettings.userAgentString = "$userAgent Mobile"
        myWebViewMain.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only a 502 on the top-level document reloads url. Errors on sub-resources, and
                // other status codes, are ignored here.
                if (request?.isForMainFrame == true && errorResponse?.statusCode == 502) {
                    myWebViewMain.loadUrl(url)
                }
            }
        }
        /**
         * myWebViewMain WebChrome Client
         */
        myWebViewMain.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Keeps the callback for the launcher result, then opens a picker that accepts any
                // MIME type. Returning true tells the WebView that the app will deliver the
                // result.
                filePickerCallback = filePathCallback
                launcher.launch("*/*")
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(
                        "WEBVIEW_LOG",
                        "Line ${it.lineNumber()} | ${it.message()} | Source: ${it.sourceId()}"
                    )
                }
                // Returning true marks the console message as handled.
                return true
            }
            // Used as a per-page hook once the title arrives. The checks run in order: a fixed
            // payment marker, then the redirect count, then section tracking, then addresses for
            // outside apps.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                        super.onReceivedTitle(view, title)
                        Log.w("shouldOpenNewActivity", "onReceivedTitle11111 " + view?.url)
                            // An address with this marker opens a store listing outside the app.
                            // The WebView then goes back to patchUrl, or to url if patchUrl is
                            // empty.
                            if(view?.url!!.contains("peer2pay")){
                                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.snocko.peer2pay")))
                                if(patchUrl != ""){
                                    myWebViewMain.loadUrl(patchUrl)
                                }else{
                                    myWebViewMain.loadUrl(url)
                                }
                            }
                            // Pages under "/redirect" are counted; the next page after them opens in PlaySubActivity
                            if ((view.url?.contains("/redirect") == true)) {
                                count++
                            }
                            else if (count != 0 && view.url != null) {
                                Log.w("shouldOpenNewActivity","view?.url != null "+view.url+ " "+count)
                                val intent = Intent(context,PlaySubActivity::class.java)
                                intent.putExtra("EXTRA_URL",view.url)
                                intent.putExtra("DEFAULT_URL",urlDefault)
                                startActivity(intent)
                                count = 0
                                if(count == 0){
                                    // The current page is cleared to a blank page before the
                                    // return page is loaded.
                                    myWebViewMain.loadUrl("about:blank")
                                    if(patchUrl != ""){
                                        myWebViewMain.loadUrl(patchUrl)
                                    }else{
                                        myWebViewMain.loadUrl(url)
                                    }
                                }
                            }
                            Log.w("shouldOpenNewActivity","urlDefault "+urlDefault)
                            val urls = listOf(
                                "/sport", "/casino", "/slot", "/card", "/fishing",
                                "/lotto", "/poker", "/keno", "/trading","/esport","/cockfight"
                            )
                            // The address must contain urlDefault directly followed by a section
                            // path. With urlDefault "base", "base/slot/x" updates patchUrl, but
                            // "other/slot" does not.
                            val containsPatch = urls.any { view.url!!.contains(urlDefault+it) }
                            if (containsPatch) {
                                patchUrl = view.url.toString()
                                Log.w("shouldOpenNewActivity", "patchUrl $patchUrl")
                            }

                        val urlsToOpenInDefaultBrowser = listOf(
                            "https://line.me",
                            "https://www.google.com",
                            "https://www.whatsapp.com",
                            "https://zalo.com",
                            "https://m.facebook.com",
                            "https://telegram.org",
                            "https://t.me",
                            "https://livechats.goochat.net",
                            "https://www.m.me"
                        )
                        // Matches if any listed prefix appears anywhere in the address, not only
                        // at its start.
                        val shouldOpenInDefaultBrowser = urlsToOpenInDefaultBrowser.any { view.url!!.contains(it) }
                        if (shouldOpenInDefaultBrowser) {
                            // Hands the address to whatever app handles ACTION_VIEW, then brings
                            // the WebView back to the return page.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(view.url!!)))
                            if(patchUrl != ""){
                                myWebViewMain.loadUrl(patchUrl)
                            }else{
                                myWebViewMain.loadUrl(url)
                            }
                        }else {
                            if (view.url?.contains("tg:resolve?domain=") == true) {
                                // Keeps everything after the first '=', so "tg:resolve?domain=abc"
                                // gives "abc". That name is then added to the web link form of the
                                // same service.
                                val domain = view.url!!.substringAfter('=')
                                val urlTelegram = "https://t.me/$domain"
                                val telegramIntent = Intent(Intent.ACTION_VIEW)
                                telegramIntent.data = Uri.parse(urlTelegram)
                                startActivity(telegramIntent)
                                if(patchUrl != ""){
                                    myWebViewMain.loadUrl(patchUrl)
                                }else{
                                    myWebViewMain.loadUrl(url)
                                }
                            }
                        }
                    }
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        Log.w("WebChromeClient", "newProgress $newProgress")
                        super.onProgressChanged(view, newProgress)
                        // Progress callbacks fire many times while a page loads. The isShowing
                        // check stops the dialog being shown twice, and it is dismissed once
                        // progress reaches 100.
                        if (newProgress < 100 && !progressDialog.isShowing) {
                            progressDialog.show()
                        }
                        if (newProgress == 100) {
                            progressDialog.dismiss()
                        }
                    }
                }
        myWebViewMain.loadUrl(url)
    }

    class WebAppInterfaceInWebView(
        private val context: Context,
        private val url: String,
        private val patchUrl: String,
        private var count: Int,
        private var webView: WebView
                                   ) {
        @JavascriptInterface
        fun onEventFromWebsite(message: String) {
            // Set to 0 before the check, so a CLOSE_WINDOW message alone decides whether the
            // relaunch happens.
            count = 0
            @Suppress("DEPRECATION")
            val intent = Intent(context, MainSubActivity::class.java).apply {
                putExtra("GET_URL", url)
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            }
            if (message == "CLOSE_WINDOW" && count == 0) {
                Log.w("shouldOpenNewActivity","Message from JavaScript: $message $count")
                if (patchUrl != "") {
                    context.startActivity(intent)
                } else {
                    context.startActivity(intent)
                }
            }
            // Shows the same exit dialog as the back key. Yes casts context to Activity in order
            // to finish it, so the bridge must be built with an Activity context.
            if(message =="OPEN_DIALOG_EXIT_APP"){
                val dialogView: View =
                    LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null)

                val builder = AlertDialog.Builder(context).setView(dialogView)
                val alertDialog = builder.create()
                alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
                val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)

                btnNo.setOnClickListener {
                    alertDialog.dismiss()
                }

                btnYes.setOnClickListener {
                    webView.destroy()
                    alertDialog.dismiss()
                    (context as Activity).finish()
                }

                alertDialog.show()
            }
        }
    }
    /**
     * Sends a window CustomEvent named 'eventFromAndroid' whose detail.key holds data. The page
     * hears it through addEventListener, and the callback logs the value the script returns.
     */
    private fun emitEventToJavaScript(eventName: String, data: String) {
        Log.w("emitEventToJavaScript","eventName-----"+eventName+" , "+data)
        myWebViewMain.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('eventFromAndroid', { detail: { key: '$data' } }));"
        ) { result ->
            Log.d("JS_RESULT", "JavaScript executed: $result")
        }
    }
}
