/*
 * Holds a partner choice for settlement and derives two names that prefer different company
 * fields.
 */
package com.lanlavo.fastai.ui.reports

data class SettlementPartnerOption(
    val partnerId: Int,
    val company: String,
    val company2: String,
    val bulstat: String = "",
    val taxNo: String = "",
    val code: String = "",
    val city: String = ""
) {
    /**
     * Prefers company2, then company, then a numbered fallback, while displayName below tries
     * company first.
     */
    val printName: String
        get() = when {
            company2.isNotBlank() -> company2
            company.isNotBlank() -> company
            else -> "Партньор #$partnerId"
        }

    val displayName: String
        get() = when {
            company.isNotBlank() -> company
            company2.isNotBlank() -> company2
            else -> "Партньор #$partnerId"
        }
}
