/*
 * Runs a WebView app whose pages and audio are served from a local data folder, which is
 * downloaded as a zip archive from a remote server and unpacked there. After a 500 ms delay
 * onCreate sets up the WebView and calls checkDataExistenceAndNewVersion. That call either
 * downloads the initial archive or compares the remote version text with the local one. Download,
 * unpack and start run in a chain on a background thread and end in initRestartApp, which loads
 * the start page. Page scripts send string commands through the "lwi" bridge, and native code
 * replies through commandToWebView. At most one dialog is open at a time, tracked in the dialog
 * field, and the single MediaPlayer is kept in player.
 */
package com.selvalix.projects.A0008

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class MainActivity : Activity() {

    /**
     * The single active MediaPlayer. playAudio and stopAudio stop it, release it and set it to
     * null before any new one is created.
     */
    var player: MediaPlayer? = null

    // Prefers external storage and falls back to internal storage when it is not writable.
    val basePath by lazy {
        // Writability is tested by creating and then deleting a probe file. Any exception, or a
        // probe that is missing afterwards, selects the folder under filesDir instead. Being lazy,
        // the choice is made once per activity instance, on first use.
        try {
            val dir = File(getExternalFilesDir(null), "lwi")
            dir.mkdirs()

            val test = File(dir, "test.file")
            test.createNewFile()

            // createNewFile returns false when the file already exists, so the code checks for the
            // file's existence instead of that return value.
            if(!test.exists()){
                throw IOException("External storage is not writable.")
            }else{
                test.delete()
            }

            dir

        } catch (t: Exception) {
            t.printStackTrace()
            val dir = File(filesDir, "lwi")
            dir.mkdirs()
            dir
        }
    }

    /**
     * Resolves name against base after canonicalizing both, so "..", "." and symbolic links are
     * resolved before the check. The result must lie strictly below base: for base /d/lwi,
     * "a/b.png" gives /d/lwi/a/b.png, while "../x" gives /d/x and throws. An empty name gives base
     * itself, which also throws because the trailing separator is missing.
     */
    private fun resolveInside(base: File, name: String): File {
        val baseDir = base.canonicalFile
        val target = File(baseDir, name).canonicalFile
        // The appended separator stops a sibling folder from matching by prefix: /d/lwi2/x starts
        // with "/d/lwi" but not with "/d/lwi/".
        if (!target.path.startsWith(baseDir.path + File.separator)) {
            throw IOException("Entry is outside of the target folder: $name")
        }
        return target
    }

    /**
     * Nothing in this class writes version.txt directly, so it only exists once an unpacked
     * archive has supplied it. Without it, the initial archive is fetched; with it, the remote
     * version is checked.
     */
    fun checkDataExistenceAndNewVersion(pm: PowerManager) {
        if (!File(basePath, "version.txt").exists()) {
            initDownloadData(true, pm)
        } else {
            initCheckNewVersion(pm)
        }
    }

    private fun initCheckNewVersion(pm: PowerManager) {
        Thread {
            // A partial wake lock keeps the CPU running during the check. It times out after
            // 120000 ms (two minutes) and is released early in finally.
            val pw = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:initCheckNewVersion")
            pw?.acquire(120000)

            println("Checking new version...")
            try {
                val http = URL("https://updates.example/version.txt").openConnection() as HttpURLConnection
                http.connectTimeout = 10000
                http.readTimeout = 10000
                http.inputStream.use { stream ->
                    val serverVersion = stream.readBytes().toString(Charsets.UTF_8).trim()
                    val appVersion = File(basePath, "version.txt").readText().trim()
                    // Any difference triggers an update, not only a higher number: "4" against "5"
                    // and "5" against "4" both download. Trimming stops a trailing newline on
                    // either side from counting as a difference.
                    if (serverVersion != appVersion) {
                        initDownloadData(false, pm)
                    } else {
                        initRestartApp()
                    }
                }
            } catch (e: Exception){
                // When the server cannot be reached, the app starts with the data it already has.
                e.printStackTrace()
                initRestartApp()
            } finally {
                pw?.release()
            }
        }.start()
    }

    private fun initDownloadData(initial: Boolean, pm: PowerManager) {

        // The stream is opened on the calling thread and truncates any earlier update.zip. Initial
        // and update archives share this file name, so initUnpackNewData always reads from the
        // same place.
        val out = File(basePath, "update.zip").outputStream()

        Thread {
            println("Downloading initial data...")
            val pw = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:initCheckNewVersion")
            // Allows up to 900000 ms (15 minutes) for download plus unpack, because unpacking runs
            // inside this thread before finally releases the lock.
            pw?.acquire(900000)
            showDownloadProgress()

            // Selects the remote archive name, initial.zip or update.zip.
            val fileName: String = if (initial) "initial" else "update"

            try {
                val http = URL("https://updates.example/$fileName.zip")
                    .openConnection() as HttpURLConnection
                http.readTimeout = 30000
                http.connectTimeout = 30000
                http.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    while (true) {
                        val byteCount = input.read(buffer)
                        if (byteCount == -1) {
                            break
                        }
                        out.write(buffer, 0, byteCount)
                    }
                }
                // Unpacking runs on this same background thread. Its dialog and start-page calls
                // therefore post to the UI thread themselves.
                initUnpackNewData(initial, pm)
            } catch (e: Exception) {
                e.printStackTrace()
                // The initial flag is passed on so the failure dialog shows the right message and
                // decides whether a cancel button is offered.
                showDataNoDownloaded(initial, pm)
            } finally {
                out.close()
                pw?.release()
            }

        }.start()
    }

    /**
     * Extracts every file entry of update.zip into basePath, overwriting files with the same name.
     * It then deletes the archive and loads the start page. Any exception shows the unpack-failure
     * dialog.
     */
    private fun initUnpackNewData(initial: Boolean, pm: PowerManager) {
        showUnpackProgress()

        try {
            val updateFile = File(basePath, "update.zip")
            val zipFile = ZipFile(updateFile)
            val entries = zipFile.entries()

            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Directory entries are skipped. The folders they name are created from each
                // file's parent path just below.
                if (entry.name.endsWith("/")) {
                    continue
                }
                // An entry that resolves outside basePath makes resolveInside throw, which aborts
                // the whole unpack. Files written before that entry stay on disk.
                val outFile = resolveInside(basePath, entry.name)
                outFile.parentFile.mkdirs()
                val inputStream = zipFile.getInputStream(entry)
                inputStream.use { outFile.outputStream().use { out -> inputStream.copyTo(out) } }
            }
            zipFile.close()

            // The archive is deleted only after every entry has been extracted. On failure it
            // stays until the next download truncates it.
            updateFile.delete()

            initRestartApp()

        } catch (e: Exception) {
            // Retry in this dialog does not unpack again. It reruns
            // checkDataExistenceAndNewVersion, which downloads again when version.txt is missing
            // or differs from the server's.
            showDataNotUnpacked(initial, pm)
        }
    }

    /**
     * Safe to call from any thread, because both the dialog removal and the page load are posted
     * to the WebView's UI thread. The page's host is handled by shouldInterceptRequest, so the
     * page is read from basePath.
     */
    fun initRestartApp() {
        println("Starting app...")
        hideAll()
        findViewById<WebView>(R.id.webView).post {
            findViewById<WebView>(R.id.webView)
                .loadUrl("http://internal.org/index-android.html")
        }
    }

    /**
     * Must run on the UI thread; every caller posts to the WebView first. The current dialog is
     * always dismissed first, so passing null simply closes whatever is open.
     */
    private fun showDialog(newDialog: AlertDialog?) {
        dialog?.let {
            it.dismiss()
            dialog = null
        }

        if (newDialog != null) {
            dialog = newDialog
            dialog?.show()
        }
    }

    private fun showProgress(text: String) {
        findViewById<WebView>(R.id.webView).post {
            // Not cancelable, so the user cannot close it. Only a later showDialog or hideAll call
            // removes it.
            val dlgAlert = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            dlgAlert.setCancelable(false)
            dlgAlert.setTitle(text)
            val progress = ProgressBar(this)
            progress.isIndeterminate = true
            // Converts 32 dp to pixels: at density 2.0 the padding is 64 px.
            val padding = (32 * progress.resources.displayMetrics.density).toInt()
            progress.setPadding(padding, padding, padding, padding)
            dlgAlert.setView(progress)
            showDialog(dlgAlert.create())
        }
    }

    fun showDownloadProgress() {
        val text = getString(R.string.alert_downloading)
        showProgress(text)
    }

    private fun showUnpackProgress() {
        val text = getString(R.string.alert_unpacking)
        showProgress(text)
    }

    fun showDeleteProgress() {
        val text = getString(R.string.alert_deleting)
        showProgress(text)
    }

    /**
     * Retry restarts the whole check. For the initial download there is no cancel button, because
     * without data there is nothing to start.
     */
    private fun showDataNoDownloaded(initial: Boolean, pm: PowerManager) {
        findViewById<WebView>(R.id.webView).post {
            val dlgAlert = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            dlgAlert.setCancelable(false)
            dlgAlert.setTitle(getString(R.string.alert_title))
            val message = if(initial) R.string.alert_dl_initial else R.string.alert_dl_update
            dlgAlert.setMessage(getString(message))
            dlgAlert.setPositiveButton(R.string.alert_retry) { _, _ ->
                checkDataExistenceAndNewVersion(pm)
            }
            // Only updates offer cancel, which starts the app with the data already on disk.
            if (!initial) {
                dlgAlert.setNegativeButton(R.string.alert_cancel) { _, _ ->
                    initRestartApp()
                }
            }
            showDialog(dlgAlert.create())
        }
    }

    /**
     * Same choices as the download-failure dialog, but with the unpack messages.
     */
    private fun showDataNotUnpacked(initial: Boolean, pm: PowerManager) {
        findViewById<WebView>(R.id.webView).post {
            val dlgAlert = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            dlgAlert.setCancelable(false)
            dlgAlert.setTitle(getString(R.string.alert_title))
            val message = if(initial) R.string.alert_un_initial else R.string.alert_un_update
            dlgAlert.setMessage(getString(message))
            dlgAlert.setPositiveButton(R.string.alert_retry) { _, _ ->
                checkDataExistenceAndNewVersion(pm)
            }
            if (!initial) {
                dlgAlert.setNegativeButton(R.string.alert_cancel) { _, _ ->
                    initRestartApp()
                }
            }
            showDialog(dlgAlert.create())
        }
    }

    /**
     * OK only closes the dialog. The downloadAudio handler refreshes the page's file list
     * separately through reportState.
     */
    fun showCannotDownloadAudio() {
        findViewById<WebView>(R.id.webView).post {
            val dlgAlert = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
            dlgAlert.setCancelable(false)
            dlgAlert.setTitle(getString(R.string.alert_title))
            val message = getString(R.string.alert_audio)
            dlgAlert.setMessage(message)
            dlgAlert.setPositiveButton("OK") { _, _ ->
                hideAll()
            }
            showDialog(dlgAlert.create())
        }
    }

    /**
     * The dialog currently on screen. Only showDialog assigns or clears it.
     */
    private var dialog: AlertDialog? = null

    fun hideAll() {
        findViewById<WebView>(R.id.webView).post {
            showDialog(null)
        }
    }

    /**
     * JSONObject.quote turns data into a quoted JavaScript string literal with escapes, so data
     * a"b becomes "a\"b". The call is posted because evaluateJavascript must run on the UI thread.
     */
    fun commandToWebView(data: String) {
        findViewById<WebView>(R.id.webView).post {
            findViewById<WebView>(R.id.webView).evaluateJavascript(
                "LWI_FromNative(${JSONObject.quote(data)});",
                null
            )
        }
    }

    /**
     * Sends "clearFiles", then one "addFile:cat/name" for each entry directly inside each
     * audio/<cat> folder, then "processFiles". The posts run in order, so the page receives the
     * messages in that sequence. If the audio folder is missing, listFiles returns null and only
     * the clear and process messages are sent.
     */
    fun reportState(){
        commandToWebView("clearFiles")
        val catFolders = File(basePath, "audio").listFiles()
        catFolders?.forEach { cat ->
            cat.listFiles()?.forEach { file ->
                commandToWebView("addFile:${cat.name}/${file.name}")
            }
        }
        commandToWebView("processFiles")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        setContentView(R.layout.main_activity)

        // All WebView setup, including the data check, starts 500 ms after the layout is set.
        findViewById<WebView>(R.id.webView).postDelayed({
            findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                // Requests to internal.org are served from the local data folder.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    try {
                        // Only requests to the internal host are served from disk. Returning null
                        // lets the WebView load any other host normally.
                        return if (request.url.host == "internal.org") {
                            val requestPath = request.url.path

                            if (requestPath != null) {
                                // The leading slash is stripped so the path resolves under
                                // basePath: "/css/a.css" becomes "css/a.css", and a bare host
                                // becomes "index.html".
                                val path = requestPath.removePrefix("/").let {
                                    if (it == "") "index.html" else it
                                }
                                // The MIME type comes from the file extension, falling back to
                                // application/octet-stream. The encoding is left null.
                                val type =
                                    if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(
                                            "jpe"
                                        )
                                    ) {
                                        "image/jpeg"
                                    } else if (path.endsWith(".png")) {
                                        "image/png"
                                    } else if (path.endsWith(".css")) {
                                        "text/css"
                                    } else if (path.endsWith(".js")) {
                                        "application/javascript"
                                    } else if (path.endsWith(".html")) {
                                        "text/html"
                                    } else if (path.endsWith(".woff")) {
                                        "application/font-woff"
                                    } else if (path.endsWith(".woff2")) {
                                        "application/font-woff2"
                                    } else if (path.endsWith(".ttf")) {
                                        "application/x-font-ttf"
                                    } else if (path.endsWith(".eot")) {
                                        "application/vnd.ms-fontobject"
                                    } else if (path.endsWith(".svg")) {
                                        "image/svg+xml"
                                    } else {
                                        "application/octet-stream"
                                    }
                                // A missing file makes inputStream throw, and the catch below
                                // turns that into a 404 response.
                                WebResourceResponse(
                                    type, null, File(basePath, path).inputStream()
                                )
                            } else {
                                throw IOException("No path specified.")
                            }
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        println("NOT FOUND: ${e.message}")
                        // Any failure, including a request with no path, returns a 404 response
                        // instead of throwing into the WebView.
                        return WebResourceResponse(
                            null, null, 404, "Not found", null, null
                        )
                    }
                }

                // Older string-based overload. A URL whose text does not contain the internal host
                // name is handed to another app through ACTION_VIEW. Returning true keeps the
                // WebView where it is.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    println("URL-OLD: ${url}")
                    if (url != null && !url.contains("internal.org")) {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                                )
                            )
                        } catch (e: Exception) {
                            // When no app can open the link, the error is only logged and the
                            // WebView still does not navigate.
                            e.printStackTrace()
                        }
                        return true
                    }
                    return false
                }

                // Newer overload. It compares the exact host instead of searching the URL text.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest
                ): Boolean {
                    println("URL-NEW: ${request.url}")

                    if (request.url.host != "internal.org") {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    request.url
                                )
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }

                    return false
                }
            }
            findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
                // Writes page console output to standard output.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    println("CONSOLE: " + consoleMessage.message())
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            // Exposed to scripts as the bridge object. Its call method receives each command as
            // one string, matched against the command names below in turn; arguments follow a
            // comma. Bridge methods run on a WebView background thread, so blocking work here
            // (network, sleep) does not stall the UI, and UI work is posted.
            val nativeCommandListener = object {
                @JavascriptInterface
                fun call(body: String) {
                    println("CALL: " + body)

                    if (body == "hideSplash") {
                        findViewById<WebView>(R.id.webView).post {
                            // Fades the splash image to fully transparent; the view itself stays
                            // in place.
                            findViewById<ImageView>(R.id.splash).animate().alpha(0.0f)
                        }

                    }

                    if (body.startsWith("downloadAudio,")) {
                        // 14 is the length of "downloadAudio,", so "downloadAudio,birds" gives the
                        // category "birds".
                        val cat = body.substring(14)

                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        val pw = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:downloadAudio")
                        pw?.acquire(900000)
                        try {

                            showDownloadProgress()

                            val http = URL("https://media.example/$cat.zip")
                                .openConnection() as HttpURLConnection
                            http.readTimeout = 30000
                            http.connectTimeout = 30000
                            http.inputStream.use { input ->
                                val zis = ZipInputStream(input)
                                val catFolder = File(basePath, "audio/$cat")
                                while (true) {
                                    if (!catFolder.exists()) {
                                        catFolder.mkdirs()
                                    }
                                    val zipEntry = zis.nextEntry ?: break
                                    // Each entry is placed under the category folder. An entry
                                    // that resolves outside that folder throws, which triggers the
                                    // cleanup below.
                                    val outFile = resolveInside(catFolder, zipEntry.name)
                                    outFile.outputStream().use { zis.copyTo(it) }
                                    zis.closeEntry()
                                }
                            }

                            hideAll()

                        } catch (e: Exception) {
                            e.printStackTrace()
                            showCannotDownloadAudio()
                            // A failed download removes the files directly in the category folder
                            // and then the folder itself, so reportState does not list a partial
                            // category.
                            try {
                                val catFolder = File(basePath, "audio/$cat")
                                catFolder.listFiles()?.forEach { file ->
                                    file.delete()
                                }
                                catFolder.delete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } finally {
                            pw?.release()
                        }

                        // Runs after both success and failure, so the page's file list matches
                        // what is on disk.
                        reportState()
                    }

                    if (body.startsWith("removeAudio,")) {
                        showDeleteProgress()
                        try {
                            // Holds the bridge thread for one second, so the deletion dialog stays
                            // up at least that long.
                            Thread.sleep(1000)
                            // 12 is the length of "removeAudio,".
                            val cat = body.substring(12)
                            val catFolder = File(basePath, "audio/$cat")
                            catFolder.listFiles()?.forEach { file ->
                                file.delete()
                            }
                            catFolder.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            hideAll()
                        }
                        reportState()
                    }

                    if (body.startsWith("playAudio,")) {
                        try {
                            // 10 is the length of "playAudio,", so "playAudio,birds,a.mp3" gives
                            // category "birds" and file "a.mp3". A missing file part throws on
                            // args[1] and is caught below.
                            val args = body.substring(10).split(",")
                            val cat = args[0]
                            val file = args[1]

                            // Tries the upper-case name first, then the lower-case one: "Song.mp3"
                            // is looked up as "SONG.MP3", then "song.mp3".
                            var audio = File(basePath, "audio/$cat/${file.toUpperCase()}")
                            if (!audio.exists()) {
                                audio =
                                    File(basePath, "audio/$cat/${file.toLowerCase()}")
                            }

                            println("Playing... ${cat}/${file}")

                            // The previous sound is stopped here, and the page is told "audioStop"
                            // before the new one starts.
                            if (player != null) {
                                try {
                                    player?.stop()
                                    player?.release()
                                    commandToWebView("audioStop")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    player = null
                                }
                            }

                            // The player is created on the UI thread. MediaPlayer.create returns
                            // null on failure, so the !! throws, the error is logged and no
                            // "audioPlay" is sent.
                            findViewById<WebView>(R.id.webView).post {
                                try {
                                    player?.release()
                                    player = MediaPlayer.create(this@MainActivity, Uri.fromFile(audio))
                                    player!!.start()
                                    commandToWebView("audioPlay")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // "audioStop" is sent even when nothing was playing, so the page can always
                    // reset its state.
                    if (body == "stopAudio") {
                        if (player != null) {
                            try {
                                player?.stop()
                                player?.release()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                player = null
                            }
                        }
                        commandToWebView("audioStop")
                    }


                    if (body == "reportState") {
                        reportState()
                    }

                    if (body == "exit") {
                        // Ends the activity. This is the page's way to leave, because the back key
                        // is sent to the page instead.
                        finish()
                    }
                }
            }

            findViewById<WebView>(R.id.webView).settings.savePassword =
                false
            findViewById<WebView>(R.id.webView).settings.saveFormData =
                false
            findViewById<WebView>(R.id.webView).settings.builtInZoomControls =
                false
            findViewById<WebView>(R.id.webView).settings.displayZoomControls =
                false
            findViewById<WebView>(R.id.webView).settings.useWideViewPort =
                true
            findViewById<WebView>(R.id.webView).settings.setSupportZoom(
                true
            )
            findViewById<WebView>(R.id.webView).settings.domStorageEnabled =
                true
            findViewById<WebView>(R.id.webView).setLayerType(
                View.LAYER_TYPE_HARDWARE,
                null
            )
            findViewById<WebView>(R.id.webView).settings.databaseEnabled =
                true
            findViewById<WebView>(R.id.webView).settings.useWideViewPort =
                true
            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled =
                true
            // Page scripts reach nativeCommandListener through this name, calling its call method
            // with a command string.
            findViewById<WebView>(R.id.webView).addJavascriptInterface(nativeCommandListener, "lwi")

            // Passing true also clears disk-cached files, so served pages are read fresh from
            // basePath.
            findViewById<WebView>(R.id.webView).clearCache(true)

            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP
            )
                // Lets pages loaded over one scheme also load content from the other.
                findViewById<WebView>(R.id.webView).settings.mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            val pm =
                getSystemService(Context.POWER_SERVICE) as
                        PowerManager

            // The data check starts only after the clients and the bridge are installed, so the
            // start-page load from initRestartApp is intercepted and served locally.
            checkDataExistenceAndNewVersion(pm)


        }, 500)



    }
    /**
     * Overrides the default finish on back and forwards "back" to the page instead.
     */
    override fun onBackPressed() {
        commandToWebView("back")
    }

}
