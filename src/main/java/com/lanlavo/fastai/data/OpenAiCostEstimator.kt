/*
 * Estimates the USD cost of a model call from its token counts. It uses fixed per-million-token
 * prices, picked by a substring match on the lowercased model name. estimateFromUsage reads the
 * counts from a usage JSON object and passes them to estimateUsd.
 */
package com.lanlavo.fastai.data

/** Приблизителни цени по модел (USD / 1M tokens). */
object OpenAiCostEstimator {

    data class Rates(val inputPerMillion: Double, val outputPerMillion: Double)

    fun ratesForModel(model: String): Rates {
        val m = model.lowercase()
        /**
         * Order matters: "gpt-4.1-mini" also contains "gpt-4.1", and "gpt-4o-mini" contains
         * "gpt-4o", so the longer names are tested first. Names that match nothing get the gpt-4o
         * prices.
         */
        return when {
            "gpt-4o-mini" in m -> Rates(0.15, 0.60)
            "gpt-4.1-mini" in m -> Rates(0.40, 1.60)
            "gpt-4.1-nano" in m -> Rates(0.10, 0.40)
            "gpt-4.1" in m -> Rates(2.00, 8.00)
            "o4-mini" in m -> Rates(1.10, 4.40)
            "o3-mini" in m -> Rates(1.10, 4.40)
            "gpt-4o" in m -> Rates(2.50, 10.00)
            "gpt-4-turbo" in m -> Rates(10.00, 30.00)
            "gpt-3.5" in m -> Rates(0.50, 1.50)
            else -> Rates(2.50, 10.00)
        }
    }

    fun estimateUsd(model: String, promptTokens: Int, completionTokens: Int): Double {
        val r = ratesForModel(model)
        // Negative counts count as zero. For example, 200,000 prompt and 10,000 completion tokens
        // on gpt-4o-mini give 0.2×0.15 + 0.01×0.60 = 0.036.
        return (promptTokens.coerceAtLeast(0) / 1_000_000.0) * r.inputPerMillion +
            (completionTokens.coerceAtLeast(0) / 1_000_000.0) * r.outputPerMillion
    }

    fun estimateFromUsage(model: String, usage: org.json.JSONObject?): Double {
        // A null usage costs 0.0, and missing keys count as zero tokens.
        if (usage == null) return 0.0
        return estimateUsd(
            model,
            usage.optInt("prompt_tokens", 0),
            usage.optInt("completion_tokens", 0),
        )
    }
}
