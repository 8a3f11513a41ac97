/*
 * Puts ManagerGate between the app and the Manager server to test the start-up update probe: it
 * forwards each HTTP request but holds the manifest request until the test calls pass.
 * StartJobTest checks the spinner, the permissions asked at launch and the home screen after
 * release. UpdateGateJobTest starts the server with a required version and checks the update card,
 * the APK download, and that both retry and back from Settings probe again. Each rule chain starts
 * StandIns, then the gate, then the activity, so the gate replaces the port before the app reads
 * it.
 */
package com.lanlavo.fastai

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the app's Manager port points here, and each request is passed on to the stand-in;
 * the update probe's only after [pass], so its spinner stays on screen until the test lets it go.
 */
private class ManagerGate(private val standIns: StandIns) : ExternalResource() {
    /**
     * Bound to a free port as soon as the gate is built; before() stores that port in the app's
     * settings.
     */
    private val server = ServerSocket(0)
    /**
     * No permits at first, so the first manifest request blocks; each pass lets exactly one
     * through.
     */
    private val permits = Semaphore(0)
    fun pass() = permits.release()

    override fun before() {
        standIns.settings.managerPort = server.localPort.toString()
        // Accept loop on a daemon thread; closing the server in after() makes accept throw,
        // runCatching turns that into null, and the loop ends.
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // One thread per connection, so a held manifest request does not block the others.
                thread(isDaemon = true) { socket.use(::forward) }
            }
        }
    }

    /**
     * Reads the request head byte by byte up to the blank line, each byte taken as one char, then
     * the body, and replays the request on StandIns' Manager port.
     */
    private fun forward(s: Socket) {
        val input = s.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        val lines = head.lines().filter { it.isNotBlank() }
        // A request line such as "GET /path HTTP/1.1" gives method and path as its first two
        // parts.
        val (method, path) = lines[0].split(" ")
        val headers = lines.drop(1).map { it.substringBefore(":") to it.substringAfter(":").trim() }
        // Without a Content-Length header the body is empty.
        val body = input.readNBytes(headers.find { it.first.equals("Content-Length", true) }?.second?.toInt() ?: 0)
        if (path.startsWith("/api/mobile-app/manifest")) permits.acquire()
        val c = URL("http://127.0.0.1:${standIns.managerPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // Host, connection, length and encoding headers are left for HttpURLConnection to set.
        headers.filter { it.first.lowercase() !in setOf("host", "connection", "content-length", "accept-encoding") }
            .forEach { c.setRequestProperty(it.first, it.second) }
        if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.write(body)
        // From status 400 on the body comes from errorStream; when that is null an empty body is
        // sent.
        val answer = ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
        // The reply keeps status and content type, uses a fixed reason phrase and closes the
        // connection after the body.
        val reply = "HTTP/1.1 ${c.responseCode} X\r\nContent-Type: ${c.contentType}\r\n" +
            "Content-Length: ${answer.size}\r\nConnection: close\r\n\r\n"
        s.getOutputStream().write(reply.toByteArray() + answer)
    }

    override fun after() = server.close()
}

@RunWith(AndroidJUnit4::class)
class StartJobTest {
    private val standIns = StandIns()
    /**
     * Middle rule: it runs after StandIns has written its port and replaces it with the gate's.
     */
    private val gate = ManagerGate(standIns)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(gate).around(compose)

    @Test
    fun probeShowsSpinnerThenHomeAndAsksPermissions() {
        // The probe is still held, so the spinner must be on screen.
        compose.onNodeWithText("Проверка за актуализация…").assertExists()
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        // Camera and microphone are asked at launch, in that order.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)
        gate.pass()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Справки")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Проверка за актуализация…").assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class UpdateGateJobTest {
    /**
     * With this required version the card must read 1.31 with code 56.
     */
    private val standIns = StandIns(requiredVersion = "56:1.31")
    private val gate = ManagerGate(standIns)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(gate).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun requiredVersionShowsCardThatDownloadsInstallsProbesAndOpensSettings() {
        // Releases the first probe; the card must replace the home screen.
        gate.pass()
        waitFor("Мениджърът изисква 1.31 (code 56)")
        compose.onNodeWithText("Справки").assertDoesNotExist()

        val activity = compose.activity
        // Package installs allowed, so the download must end in an install intent.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Изтегли от Мениджъра").performClick()
        var install: Intent? = null
        // Polls started activities until an ACTION_VIEW one appears, skipping the rest.
        compose.waitUntil(15_000) {
            install = install ?: shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is expected in the cache's apk_updates folder, named after the URI's last
        // segment.
        val apk = File(activity.cacheDir, "apk_updates/${install!!.data!!.lastPathSegment}")
        assertTrue(apk.readBytes().decodeToString().startsWith("PK")) // the stand-in's APK (a zip)

        // Retry probes again: the spinner stays until the next pass.
        compose.onNodeWithText("Провери отново").performClick()
        compose.onNodeWithText("Проверка за актуализация…").assertExists()
        gate.pass()
        waitFor("Налична е нова версия")

        compose.onNodeWithText("Настройки").performClick()
        waitFor("Тест връзка")
        // System back probes again, as the back arrow does, so the card comes back.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Проверка за актуализация…").assertExists()
        gate.pass()
        waitFor("Налична е нова версия")
    }
}
