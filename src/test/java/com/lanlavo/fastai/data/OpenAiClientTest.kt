/*
 * Drives OpenAiClient.chat against an in-process HTTP server and counts requests to show how many
 * attempts the client makes. Request n is answered with the n-th scripted status, and later
 * requests reuse the last status. A 200 returns a completion with one tool call and token usage.
 * Any other status returns an error body.
 */
package com.lanlavo.fastai.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/** OpenAiClient against a tiny local server that answers each request with the next scripted status. */
@RunWith(AndroidJUnit4::class)
class OpenAiClientTest {
    /**
     * Port 0 lets the system pick a free port, which the client URL reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var statuses = listOf<Int>()
    private var requests = 0
    private val completion = """{"choices":[{"message":{"role":"assistant","content":null,"tool_calls":[
        {"id":"c1","type":"function","function":{"name":"stock_report","arguments":"{\"object_id\":1}"}}]}}],
        "usage":{"prompt_tokens":1000,"completion_tokens":100}}"""

    init {
        server.createContext("/v1/chat/completions") { ex ->
            val status = statuses.getOrElse(requests++) { statuses.last() }
            val body = (if (status == 200) completion else """{"error":{"message":"Rate limit; try again in 0.1s"}}""").toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After fun stop() = server.stop(0)

    private fun chat(vararg script: Int): OpenAiClient.ChatResult {
        statuses = script.toList()
        return OpenAiClient("sk", "gpt-4o-mini", "http://127.0.0.1:${server.address.port}/v1/").chat(JSONArray(), JSONArray())
    }

    @Test
    fun retriesOn429Only() {
        val result = chat(429, 200)
        assertEquals(2, requests)
        assertNull(result.assistantText)
        assertEquals(OpenAiClient.ToolCall("c1", "stock_report", """{"object_id":1}"""), result.toolCalls.single())
        // The cost follows from the reported usage of 1000 prompt and 100 completion tokens.
        assertEquals(0.00021, result.estimatedCostUsd, 1e-9)

        requests = 0
        assertEquals(500, assertThrows(ApiException::class.java) { chat(500, 200) }.code)
        // A 500 fails on the first request without a retry.
        assertEquals(1, requests)

        requests = 0
        assertEquals(429, assertThrows(ApiException::class.java) { chat(429) }.code)
        // Four requests are the first try plus three retries, after which the 429 reaches the
        // caller.
        assertEquals(4, requests)
    }
}
