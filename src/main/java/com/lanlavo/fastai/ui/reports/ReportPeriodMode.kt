/*
 * Report period choices, each with its own display label.
 */
package com.lanlavo.fastai.ui.reports

enum class ReportPeriodMode(val label: String) {
    TODAY("Днес"),
    YESTERDAY("Вчера"),
    PERIOD("Период"),
}
