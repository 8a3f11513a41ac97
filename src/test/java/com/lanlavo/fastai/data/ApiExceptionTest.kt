/*
 * Checks the message and retry delay that ApiException derives from a status code and a response
 * body: Manager token errors, OpenAI key, rate limit, access, model and overload errors, and the
 * plain "HTTP code" fallback.
 */
package com.lanlavo.fastai.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiExceptionTest {
    /**
     * OpenAI-style body whose code is invalid_api_key; with 401 it must give the fixed message
     * about the key.
     */
    private val openAi401 = """{"error":{"message":"Incorrect API key provided","code":"invalid_api_key"}}"""

    @Test
    fun messages() {
        // The Manager's token error wins over the status code, in its own words or the default.
        assertEquals("Invalid X-Manager-Token", ApiException(429, """{"error":"Invalid X-Manager-Token"}""").message)
        assertTrue(ApiException(401, "channel token expired").message!!.startsWith("Невалиден API ключ за AI агент"))
        // 1.2 s plus the 0.5 s margin is shown as whole seconds, ~2s.
        assertTrue(ApiException(429, "try again in 1.2s").message!!.contains("Изчакайте ~2s"))
        assertTrue(ApiException(400, "rate_limit_exceeded").message!!.startsWith("OpenAI временно ограничи"))
        assertEquals("Невалиден OpenAI API ключ. Проверете ключа в Настройки.", ApiException(401, openAi401).message)
        // A JSON error text with 401 is shown as it stands.
        assertEquals("bad device", ApiException(401, """{"error":"bad device"}""").message)
        assertTrue(ApiException(401, "").message!!.startsWith("Неоторизиран достъп (401)"))
        assertTrue(ApiException(403, "openai: billing").message!!.startsWith("OpenAI отказа достъп (403)"))
        assertEquals("Достъпът е отказан (403).", ApiException(403, "").message)
        assertTrue(ApiException(404, "The model does not exist (openai)").message!!.startsWith("Моделът не е намерен"))
        assertEquals("OpenAI временно не отговаря (503). Опитайте след малко.", ApiException(503, "openai overloaded").message)
        // Other bodies are cut to their first 280 characters after "HTTP 500: "; a blank body
        // gives only "HTTP 502".
        assertEquals("HTTP 500: " + "x".repeat(280), ApiException(500, "x".repeat(400)).message)
        assertEquals("HTTP 502", ApiException(502, " ").message)
    }

    @Test
    fun retryDelay() {
        // 0.5 s is added to the quoted delay, so 2.3 s gives 2800 ms, kept between 1000 ms (0.1 s)
        // and 60000 ms (90 s).
        assertEquals(2_800L, ApiException(429, "Please try again in 2.3s.").retryAfterMs)
        assertEquals(1_000L, ApiException(429, "try again in 0.1s").retryAfterMs)
        assertEquals(60_000L, ApiException(429, "try again in 90s").retryAfterMs)
        // retry_after in the JSON body follows the same 0.5 s rule; with no hint the delay is 5000
        // ms.
        assertEquals(3_500L, ApiException(429, """{"error":{"retry_after":3}}""").retryAfterMs)
        assertEquals(5_000L, ApiException(429, "slow down").retryAfterMs)
    }
}
