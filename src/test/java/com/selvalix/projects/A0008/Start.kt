// The start: runs MainActivity under Robolectric, its host here, and does the WebView's and the user's part from
// standard input (see README). It is no test: surefire does not run it; the tests share its App.
package com.selvalix.projects.A0008

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Robolectric's WebView, keeping every page load and every script the app sends the page, in order. */
@Implements(WebView::class)
class Page : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        // super runs first so the shadow's own URL record still updates; report() strips the "load
        // " prefix with substring(5).
        super.loadUrl(url)
        events += "load $url"
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // The script is kept exactly as sent, which is the form MainActivityTest's js() rebuilds.
        events += script
    }

    companion object {
        /**
         * One list for every WebView and every App in the JVM: a new App clears it and drain()
         * empties it.
         */
        val events = mutableListOf<String>()
    }
}

/** MainActivity as the WebView and its user see it. */
class App {
    lateinit var activity: MainActivity
    val web: WebView get() = activity.findViewById(R.id.webView)
    /**
     * getShownDialogs keeps dialogs after they close, so the last one may no longer be showing.
     */
    val dialogs: List<AlertDialog> get() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
    /**
     * How many dialogs report() has already printed.
     */
    private var dialogsReported = 0

    init {
        Page.events.clear()
    }

    fun launch() {
        // Every launch builds a new activity and replaces the reference, so web, dialogs and
        // basePath then refer to the new one.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The device's decoder: it knows every file that exists in the app's data folder.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            activity.basePath.walk().firstOrNull {
                // Built the same way the tests build the sources they compare, so each file
                // matches only its own data source.
                it.isFile && DataSource.toDataSource(activity, Uri.fromFile(it)) == source
            }?.let { ShadowMediaPlayer.MediaInfo() }
        }
        settle()
    }

    /** Runs the main looper for a second at least, and on while the app's worker threads run, until all is done. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var rounds = 0
        // Ten rounds of 100 ms give the looper one second. After that the loop goes on while the
        // looper has work or a live thread has a default name such as Thread-3, which Java gives
        // unnamed threads. The server's thread is named UpdateServer, so it never matches, but a
        // worker that never ends keeps this loop running forever.
        while (rounds++ < 10 || !looper.isIdle || Thread.getAllStackTraces().keys.any { it.isAlive && it.name.matches(Regex("Thread-\\d+")) }) {
            looper.idleFor(Duration.ofMillis(100))
            // The sleep gives worker threads real time, since idleFor only moves the looper's
            // clock.
            Thread.sleep(10)
        }
    }

    /** What the page's script hands to lwi.call(...). */
    fun call(body: String) {
        val bridge = shadowOf(web).getJavascriptInterface("lwi")
        // Reflection is used because the bridge object's class is not known here; this fails when
        // no lwi interface is set yet.
        bridge.javaClass.getMethod("call", String::class.java).invoke(bridge, body)
        settle()
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asks the activity's client directly, as the WebView would; null means the WebView loads the
     * URL itself.
     */
    fun get(url: String): WebResourceResponse? = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))

    fun tap(button: Int) {
        // Clicks on the newest dialog that still shows; a missing dialog or button only prints a
        // line.
        dialogs.lastOrNull { it.isShowing }?.getButton(button)?.performClick() ?: println("no dialog is showing")
        settle()
    }

    /**
     * Copies first, then clears, so each call gives only what happened since the previous one.
     */
    fun drain() = Page.events.toList().also { Page.events.clear() }

    /**
     * A status of 0 is printed as 200, and only the first line of the body is shown.
     */
    fun describe(url: String) = get(url)?.let { "${if (it.statusCode == 0) 200 else it.statusCode} ${it.mimeType} ${it.data?.bufferedReader()?.readLine()}" }
        ?: "not served locally: the WebView fetches it from the network"

    fun report() {
        for (event in drain()) {
            println(if (event.startsWith("load ")) "$event -> ${describe(event.substring(5))}" else "page: $event")
        }
        // Only dialogs shown since the last report are printed.
        for (dialog in dialogs.drop(dialogsReported)) {
            println("dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message ?: ""}")
        }
        dialogsReported = dialogs.size
        println("splash faded: ${activity.findViewById<android.view.View>(R.id.splash).alpha == 0f}, finished: ${activity.isFinishing}")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class Start {
    /**
     * Runs as a Robolectric test to get the Android runtime, and reads commands until standard
     * input ends.
     */
    @Test
    fun run() {
        val app = App()
        app.launch()
        app.report()
        System.`in`.bufferedReader().forEachLine { line ->
            println("> $line")
            when {
                line == "back" -> app.activity.onBackPressed()
                line.startsWith("get ") -> println(app.describe(line.substring(4)))
                line.startsWith("open ") -> println(
                    if (shadowOf(app.web).webViewClient.shouldOverrideUrlLoading(app.web, app.request(line.substring(5))))
                        shadowOf(app.activity).nextStartedActivity.let { "started ${it.action} ${it.data}" }
                    else "stays in the WebView"
                )
                line == "button positive" -> app.tap(DialogInterface.BUTTON_POSITIVE)
                line == "button negative" -> app.tap(DialogInterface.BUTTON_NEGATIVE)
                line == "restart" -> app.launch()
                line.startsWith("console ") -> shadowOf(app.web).webChromeClient
                    .onConsoleMessage(ConsoleMessage(line.substring(8), "", 0, ConsoleMessage.MessageLevel.LOG))
                else -> app.call(line)
            }
            // Settling and reporting after every command makes its effects show in the output.
            app.settle()
            app.report()
        }
    }
}
