package com.lanlavo.fastai

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.lanlavo.fastai.data.AppSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts the stand-ins of stubs/ (the Manager and OpenAI) on free ports before each test, points
 * the app's settings at them, and stops them after it.
 */
class StandIns(private val requiredVersion: String = "") : ExternalResource() {
    private val processes = mutableListOf<Process>()
    var managerPort = 0
        private set
    var openAiPort = 0
        private set

    val settings: AppSettings get() = AppSettings(ApplicationProvider.getApplicationContext())

    public override fun before() {
        // The view-model factory keeps the first test's Application in a static field: drop it, so
        // that each test's view models read this test's settings.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val managerArgs = mutableListOf("--token", TOKEN)
        if (requiredVersion.isNotEmpty()) managerArgs += listOf("--required-version", requiredVersion)
        managerPort = start("manager_stub.py", managerArgs)
        openAiPort = start("openai_stub.py", emptyList())
        settings.apply {
            managerHost = "127.0.0.1"
            managerPort = this@StandIns.managerPort.toString()
            managerAiToken = TOKEN
            openAiApiKey = "sk-stand-in"
            openAiModel = "gpt-4o-mini"
            openAiBaseUrl = "http://127.0.0.1:$openAiPort/v1"
        }
    }

    public override fun after() {
        processes.forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        processes.clear()
    }

    /** Runs a read-only SELECT on the Manager stand-in's data. */
    fun query(sql: String): JSONArray {
        val conn = URL("http://127.0.0.1:$managerPort/api/proxy/query").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Manager-Token", TOKEN)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(JSONObject().put("sql", sql).put("max_rows", 1000).toString().toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText()).getJSONArray("rows")
    }

    private fun start(script: String, args: List<String>): Int {
        val p = ProcessBuilder(listOf("python3", File("stubs", script).absolutePath, "--port", "0") + args)
            .redirectErrorStream(true)
            .start()
        processes += p
        val line = p.inputStream.bufferedReader().readLine() ?: error("$script did not start")
        Thread { p.inputStream.readAllBytes() }.apply { isDaemon = true }.start()
        return Regex("""127\.0\.0\.1:(\d+)""").find(line)?.groupValues?.get(1)?.toInt() ?: error(line)
    }

    companion object {
        const val TOKEN = "test-ai-token"
    }
}
