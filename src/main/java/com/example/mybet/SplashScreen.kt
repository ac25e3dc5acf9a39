/*
 * Shows a red splash screen, asks ServiceHelper for a server URL and the app version, then either
 * opens MainSubActivity or offers to download and install an APK. Data flows from GetUrl's
 * callback into checkProduct, which builds urlDownloadAPK, and checkVersion, which fills the
 * Compose state versionName. MyApp's LaunchedEffect waits two seconds and then for versionName to
 * become non-null before choosing a path. On the update path the APK is downloaded with Ion into
 * internal storage and handed to the system installer through a FileProvider URI.
 */
package com.example.mybet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.example.mybet.data.ServiceHelper
import com.koushikdutta.ion.Ion
import java.io.File
import java.io.IOException
import java.util.regex.Pattern
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class SplashScreen : ComponentActivity() {

    /**
     * Server URL from the ServiceHelper callback; stays empty until that callback delivers a
     * non-null URL, and the main activity is not opened while it is empty.
     */
    private var getUrl: String = ""
    // Null until the version answer arrives ("" when no version is known)
    private var versionName: String? by mutableStateOf(null)
    /**
     * Built by checkProduct from the server URL; read only when the user confirms the update
     * dialog.
     */
    private var urlDownloadAPK: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // GetUrl starts the network requests; MyApp reacts to the results through Compose state.
        setContent {
            GetUrl() // Initialize URL fetch
            MyApp()
        }
    }

    @Composable
    fun MyApp() {
        val bgColors = ComposeColor(Color.parseColor("#ff0000"))
        val showDialog = remember { mutableStateOf(false) }
        val openMain = remember { mutableStateOf(false) }

        // Keyed on Unit, so this runs once per composition of MyApp; the first operator suspends
        // until versionName changes from null.
        LaunchedEffect(Unit) {
            delay(2000)
            snapshotFlow { versionName }.first { it != null }

            // Any non-empty version other than this fixed name shows the dialog; an empty version
            // (no version known) falls through to the main path, e.g. versionName "" sets
            // openMain.
            if (versionName != "369Superslot-67d269b9c264b5a09dd266cf-67d269c3ad937d746623ade9.apk" && !versionName.isNullOrEmpty()) {
                showDialog.value = true
            } else {
                openMain.value = true
            }
        }

        // Red background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColors),
            contentAlignment = Alignment.Center
        ) {
            // Display splash screen image
            Image(
                painter = painterResource(id = R.drawable.splash),
                contentDescription = null,
                modifier = Modifier.size(200.dp)
            )

            // getUrl is a plain field, not state, so this check reads its value at whichever
            // recomposition openMain triggers.
            if (openMain.value && getUrl != "") {
                intentActivity() // Proceed to main activity
            }

            if (showDialog.value) {
                // versionName is non-null here because the dialog is only shown after the
                // LaunchedEffect saw it non-null, and it is reused as the downloaded file's name.
                UpdateDialog(
                    onDismiss = {
                        showDialog.value = false
                        exitProcess(0)
                    },
                    onConfirm = {
                        showDialog.value = false
                        downloadFileInInternalStorage(urlDownloadAPK, versionName!!)
                    }
                )
            }
        }
    }

    @Composable
    fun UpdateDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
        // Tapping outside does nothing, so only the buttons or back press reach onDismiss, which
        // ends the process.
        val dialogProperties = DialogProperties(dismissOnClickOutside = false)
        val cornerRadius = 16.dp
        val roundedCornerShape = RoundedCornerShape(cornerRadius)

        AlertDialog(
            onDismissRequest = { onDismiss() },
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text("อัพเดทเวอร์ชั่น")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text("ยกเลิก")
                }
            },
            text = { Text(text = "Please update the app to the latest version.") },
            shape = roundedCornerShape,
            properties = dialogProperties
        )
    }

    @Composable
    private fun GetUrl() {
        // The callback runs only once the request answers; a null URL shows the server message and
        // leaves the splash waiting with no version set.
        with(ServiceHelper.with(this)) {
            getUrl { url, msg, status, error ->
                if (url != null) {
                    getUrl = url
                    // status is passed along but checkProduct does not read it.
                    checkProduct(status, getUrl)
                    checkVersion()
                } else {
                    Toast.makeText(this@SplashScreen, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun intentActivity() {
        val intent = Intent(this, MainSubActivity::class.java).apply {
            putExtra("GET_URL", getUrl)
            // CLEAR_TASK with NEW_TASK drops the splash from the back stack, so back from the main
            // screen does not return here.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun checkProduct(status: Int, url: String?) {
        val serverUrl = url?.substringBefore("?app")
        urlDownloadAPK = "$serverUrl/system/download/android"

        with(ServiceHelper.with(this)) {
            checkProduct(serverUrl!!)
        }
    }

    private fun checkVersion() {
        with(ServiceHelper.with(this)) {
            // The result is stored with toString, which triggers the LaunchedEffect waiting on
            // versionName.
            checkVersionApp { result, msg ->
                versionName = result.toString()
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadFileInInternalStorage(url: String, fileName: String) {
        // Sanitize filename
        var modifiedFileName = fileName.replace(" ", "_")
        // Collapses runs of two or more dots to one, e.g. "my app..v2.apk" becomes "my_app.v2.apk"
        // after the space replacement above.
        val pattern = Pattern.compile("[.][.]+")
        val matcher = pattern.matcher(modifiedFileName)
        modifiedFileName = matcher.replaceAll(".")

        // Define output stream
        openFileOutput(modifiedFileName, Context.MODE_PRIVATE).use { fileOutputStream ->
            var path = (filesDir.path + "/" + modifiedFileName)

            // Use Ion to download the file
            Ion.with(this)
                .load(url)
                .write(File(path))
                .setCallback { error, result ->
                    if (error == null) {
                        if (result != null) {
                            try {
                                // On success the installer is launched and the splash finishes;
                                // failures are only logged, leaving the user on the splash.
                                installApp(path) // Install the downloaded APK
                                finish()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                Log.w("downloadFile", " onFailure")
                            }
                        }
                    } else {
                        error.printStackTrace()
                        Log.w("downloadFile", " onFailure")
                    }
                }
        }
    }

    private fun installApp(filePath: String) {
        val apkFile = File(filePath)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The MIME type makes the system route this intent to the package installer; the
            // read-URI grant lets it open the content URI.
            setDataAndType(uriFromFile(this@SplashScreen, apkFile), "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun uriFromFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                "com.example.mybet.APPprod67c15ea607478497673149ce.prod67c15ea607478497673149ce.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }
}
