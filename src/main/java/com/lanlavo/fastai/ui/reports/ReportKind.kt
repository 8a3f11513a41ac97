package com.lanlavo.fastai.ui.reports

/**
 * One report flavor: its display label and, for document reports,
 * the kind key it is queried by.
 */
enum class ReportKind(val label: String, val metaKind: String? = null) {
    /**
     * Only DELIVERIES through CREDIT set metaKind. RECAPITULATION, the journals and the other
     * reports keep the null default, so they have no kind key.
     */
    RECAPITULATION("Рекапитулация"),
    DELIVERIES("Доставки",     metaKind = "deliveries"),
    SALES("Продажби",          metaKind = "sales"),
    STORNO("Сторно",           metaKind = "storno"),
    RECLAMATION("Рекламация",  metaKind = "reclamation"),
    CREDIT("Кредитни",         metaKind = "credit"),
    // Invoice registers
    PURCHASE_JOURNAL("Дневник на покупките"),
    SALES_JOURNAL("Дневник на продажбите"),
    // Others
    SETTLEMENT("Справка разплащания"),
    UNPAID_DEBTS("Неплатени задължения"),
    STOCK("Наличност"),
    EXPIRING_LOTS("Изтичащ срок")
}
