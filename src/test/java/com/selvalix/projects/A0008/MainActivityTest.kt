package com.selvalix.projects.A0008

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import UpdateServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Without the Page shadow nothing records loads or scripts, and every drain() would return an
 * empty list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Page::class])
class MainActivityTest {
    /**
     * A new folder for every test; its root is what UpdateServer serves, so files one test writes
     * never reach another.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: ServerSocket
    /**
     * JUnit makes a new instance for each test, so this App, and its clearing of Page.events, is
     * fresh each time.
     */
    private val app = App()
    /**
     * A getter rather than a stored value: every launch replaces app.activity, and reading it
     * before the first launch throws because activity is lateinit.
     */
    private val data get() = app.activity.basePath
    /**
     * The event Page records when the start page loads: "load " followed by the URL.
     */
    private val page = "load http://internal.org/index-android.html"

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, and server.localPort then reads the one it
        // chose.
        server = UpdateServer.serve(folder.root.toPath(), 0)
        // System properties outlive a test, so a port one test overrides, as the
        // unreachable-server test does, is put back here before the next test.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${server.localPort}")
        // Without trusting the key store UpdateServer signs with, the TLS handshake with it fails.
        System.setProperty("javax.net.ssl.trustStore", UpdateServer.KEYS)
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.PASSWORD)
    }

    @After
    fun stop() = server.close()

    /**
     * The first part of path is the host, e.g. put("HOST/version.txt", "2") makes the server
     * answer 2 for that host's /version.txt.
     */
    private fun put(path: String, text: String) = File(folder.root, path).apply { parentFile.mkdirs() }.writeText(text)

    /**
     * Entry names go in unchecked, so a test can build archives whose "../" entries point outside
     * the unpack folder.
     */
    private fun zip(path: String, vararg entries: Pair<String, String>) {
        ZipOutputStream(File(folder.root, path).apply { parentFile.mkdirs() }.outputStream()).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }

    /**
     * Writes straight into the app's data folder under audio/, as though a pack had been
     * downloaded; each file holds its own path. It needs a launched activity, since data reads
     * app.activity.
     */
    private fun audio(path: String) = File(data, "audio/$path").apply { parentFile.mkdirs() }.writeText(path)

    private fun serveInitial() = zip("updates.example/initial.zip", "index-android.html" to "<p>v1</p>", "version.txt" to "1")

    private fun firstRun() {
        serveInitial()
        app.launch()
        // Drains the first page load so that a caller's later drain() shows only what happens
        // afterwards.
        app.drain()
    }

    private fun string(id: Int) = app.activity.getString(id)
    /**
     * ShadowDialog keeps every dialog shown so far, closed ones included, so this is the whole
     * history in order.
     */
    private fun titles() = app.dialogs.map { shadowOf(it).title.toString() }
    private fun message() = shadowOf(app.dialogs.last()).message.toString()
    /**
     * command is inserted raw, so callers pass a slash already escaped as \/.
     */
    private fun js(command: String) = "LWI_FromNative(\"$command\");"
    private fun playing() = shadowOf(app.activity.player).dataSource

    @Test
    fun launchSetsUpTheWebViewAfterHalfASecondAndStartsTheDataCheck() {
        // Built without App.launch so the state can be checked before the main looper runs
        // anything posted or delayed.
        app.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(app.activity.findViewById<View>(R.id.splash).isShown)
        assertNull(shadowOf(app.web).getJavascriptInterface("lwi"))
        app.settle()
        assertTrue(app.web.settings.javaScriptEnabled)
        assertNotNull(shadowOf(app.web).getJavascriptInterface("lwi"))
        // The folder is empty, so the first download fails and the initial-download alert is the
        // last message.
        assertEquals(string(R.string.alert_dl_initial), message())
    }

    @Test
    fun firstRunDownloadsAndUnpacksTheWebAppThenLoadsIt() {
        serveInitial()
        app.launch()
        // Comparing the whole title list also proves that no other dialog appeared.
        assertEquals(listOf(string(R.string.alert_downloading), string(R.string.alert_unpacking)), titles())
        assertEquals("<p>v1</p>", File(data, "index-android.html").readText())
        assertFalse(File(data, "update.zip").exists())
        assertFalse(app.dialogs.last().isShowing)
        assertEquals(listOf(page), app.drain())
    }

    @Test
    fun laterStartUnpacksAnUpdateWhenTheServerHasAnotherVersion() {
        // After firstRun the data folder holds version 1; the server's "2" differs, so update.zip
        // is expected to be fetched rather than initial.zip.
        firstRun()
        put("updates.example/version.txt", "2")
        zip("updates.example/update.zip", "index-android.html" to "<p>v2</p>", "version.txt" to "2")
        app.launch()
        assertEquals("<p>v2</p>", File(data, "index-android.html").readText())
        assertEquals("2", File(data, "version.txt").readText())
        assertEquals(listOf(page), app.drain())
    }

    @Test
    fun laterStartLoadsThePageWhenTheVersionIsTheSameOrTheServerIsUnreachable() {
        firstRun()
        val shown = app.dialogs.size
        // The trailing newline must still compare equal to the stored "1", since no dialog may
        // appear.
        put("updates.example/version.txt", "1\n")
        app.launch()
        // Nothing is expected to listen on port 1, so the second launch cannot reach the server.
        System.setProperty("https.proxyPort", "1")
        app.launch()
        assertEquals(shown, app.dialogs.size)
        assertEquals(listOf(page, page), app.drain())
    }

    @Test
    fun downloadFailedDialogRetriesAndAfterAFailedUpdateCancelLoadsThePage() {
        app.launch()
        assertEquals(string(R.string.alert_title), titles().last())
        assertEquals(string(R.string.alert_dl_initial), message())
        // First run has no page to fall back to, so only the retry button shows.
        assertFalse(app.dialogs.last().getButton(BUTTON_NEGATIVE).isShown)
        serveInitial()
        app.tap(BUTTON_POSITIVE)
        assertEquals(listOf(page), app.drain())

        // version.txt says 2 but no update.zip exists, so the update download fails, and cancel
        // then loads the version 1 page.
        put("updates.example/version.txt", "2")
        app.launch()
        assertEquals(string(R.string.alert_dl_update), message())
        app.tap(BUTTON_NEGATIVE)
        assertEquals(listOf(page), app.drain())
    }

    @Test
    fun unpackFailedDialogForABrokenZipAndForAnEntryOutsideTheDataFolder() {
        put("updates.example/initial.zip", "not a zip")
        app.launch()
        assertEquals(string(R.string.alert_un_initial), message())

        // firstRun overwrites the broken initial.zip and drains the events left so far.
        firstRun()
        put("updates.example/version.txt", "2")
        zip("updates.example/update.zip", "../outside.txt" to "x")
        app.launch()
        assertEquals(string(R.string.alert_un_update), message())
        // The "../" entry would have landed here, beside the data folder.
        assertFalse(File(data.parentFile, "outside.txt").exists())
        // After the failed unpack no page load is expected until the user answers the alert.
        assertEquals(listOf<String>(), app.drain())
    }

    @Test
    fun internalOrgIsServedFromTheDataFolderAndOtherHostsFromTheNetwork() {
        firstRun()
        File(data, "index.html").writeText("<p>home</p>")
        val index = app.get("http://internal.org/index-android.html")!!
        assertEquals("text/html", index.mimeType)
        assertEquals("<p>v1</p>", index.data.reader().readText())
        // The bare root is expected to be answered with index.html.
        assertEquals("<p>home</p>", app.get("http://internal.org/")!!.data.reader().readText())
        assertEquals(404, app.get("http://internal.org/missing.js")!!.statusCode)
        // null means the request is not intercepted, so the WebView fetches other hosts from the
        // network itself.
        assertNull(app.get("https://updates.example/version.txt"))
    }

    /**
     * The String overload of shouldOverrideUrlLoading is deprecated; both overloads are checked.
     */
    @Suppress("DEPRECATION")
    @Test
    fun outsideLinksOpenTheBrowserAndInternalLinksStay() {
        app.launch()
        val client = shadowOf(app.web).webViewClient
        // nextStartedActivity takes the intent out of Robolectric's queue, so each check sees only
        // the newest start, and the final null proves internal links started nothing.
        val browser = { url: String ->
            val intent = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        assertTrue(client.shouldOverrideUrlLoading(app.web, app.request("https://example.com/a")))
        browser("https://example.com/a")
        assertTrue(client.shouldOverrideUrlLoading(app.web, "https://example.com/b"))
        browser("https://example.com/b")
        assertFalse(client.shouldOverrideUrlLoading(app.web, app.request("http://internal.org/b.html")))
        assertFalse(client.shouldOverrideUrlLoading(app.web, "http://internal.org/b.html"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun hideSplashFadesTheSplashOut() {
        app.launch()
        val splash = app.activity.findViewById<View>(R.id.splash)
        assertEquals(1f, splash.alpha)
        // call settles for at least a second, so the fade is expected to have finished.
        app.call("hideSplash")
        assertEquals(0f, splash.alpha)
    }

    @Test
    fun downloadAudioUnpacksThePackAndReportsIt() {
        zip("media.example/birds.zip", "SONG.MP3" to "x")
        app.launch()
        app.drain()
        app.call("downloadAudio,birds")
        assertEquals(string(R.string.alert_downloading), titles().last())
        assertFalse(app.dialogs.last().isShowing)
        assertEquals("x", File(data, "audio/birds/SONG.MP3").readText())
        assertEquals(listOf(js("clearFiles"), js("addFile:birds\\/SONG.MP3"), js("processFiles")), app.drain())
    }

    @Test
    fun failedAudioDownloadShowsTheAlertAndLeavesNoPackBehind() {
        // SONG.MP3 comes before the escaping entry, so the checks below expect the partly written
        // pack to be removed and nothing written two levels up, in the data folder itself.
        zip("media.example/birds.zip", "SONG.MP3" to "x", "../../outside.mp3" to "y")
        app.launch()
        app.call("downloadAudio,birds")
        assertEquals(string(R.string.alert_audio), message())
        assertFalse(File(data, "audio/birds").exists())
        assertFalse(File(data, "outside.mp3").exists())
        app.tap(BUTTON_POSITIVE)
        assertFalse(app.dialogs.last().isShowing)
    }

    @Test
    fun removeAudioDeletesThePackAndReports() {
        app.launch()
        audio("birds/SONG.MP3")
        app.drain()
        app.call("removeAudio,birds")
        assertEquals(string(R.string.alert_deleting), titles().last())
        assertFalse(File(data, "audio/birds").exists())
        assertEquals(listOf(js("clearFiles"), js("processFiles")), app.drain())
    }

    @Test
    fun playAudioStopsWhatPlaysAndPlaysTheUpperCaseNameFirstThenTheLowerCaseOne() {
        app.launch()
        // For Song.mp3 both SONG.MP3 and song.mp3 exist; for Chirp.mp3 only chirp.mp3 does.
        listOf("SONG.MP3", "song.mp3", "chirp.mp3").forEach { audio("birds/$it") }
        app.drain()
        app.call("playAudio,birds,Song.mp3")
        assertEquals(DataSource.toDataSource(app.activity, Uri.fromFile(File(data, "audio/birds/SONG.MP3"))), playing())
        assertEquals(listOf(js("audioPlay")), app.drain())
        app.call("playAudio,birds,Chirp.mp3")
        assertEquals(DataSource.toDataSource(app.activity, Uri.fromFile(File(data, "audio/birds/chirp.mp3"))), playing())
        // The first song still plays, so it is stopped before the second starts.
        assertEquals(listOf(js("audioStop"), js("audioPlay")), app.drain())
    }

    @Test
    fun stopAudioStopsPlayback() {
        app.launch()
        audio("birds/SONG.MP3")
        app.call("playAudio,birds,song.mp3")
        // Kept before stopAudio, which is expected to release the player and set the field to
        // null.
        val player = app.activity.player
        app.drain()
        app.call("stopAudio")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertNull(app.activity.player)
        assertEquals(listOf(js("audioStop")), app.drain())
    }

    @Test
    fun reportStateSendsEveryDownloadedFile() {
        app.launch()
        audio("birds/SONG.MP3")
        audio("cats/MEOW.MP3")
        app.drain()
        app.call("reportState")
        val sent = app.drain()
        // The two addFile lines may come in either order, so only the first and last events are
        // fixed and the middle two compare as a set; this assumes exactly four events.
        assertEquals(listOf(js("clearFiles"), js("processFiles")), listOf(sent.first(), sent.last()))
        assertEquals(setOf(js("addFile:birds\\/SONG.MP3"), js("addFile:cats\\/MEOW.MP3")), sent.subList(1, 3).toSet())
    }

    @Test
    fun exitFinishesTheActivity() {
        app.launch()
        app.call("exit")
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun backKeyIsSentToThePage() {
        app.launch()
        app.drain()
        app.activity.onBackPressed()
        app.settle()
        assertEquals(listOf(js("back")), app.drain())
    }

    @Test
    fun pageConsoleLinesArePrinted() {
        app.launch()
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // finally restores stdout even when the call throws.
        System.setOut(PrintStream(out))
        try {
            shadowOf(app.web).webChromeClient.onConsoleMessage(ConsoleMessage("hello", "a.js", 1, ConsoleMessage.MessageLevel.LOG))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("CONSOLE: hello"))
    }
}
