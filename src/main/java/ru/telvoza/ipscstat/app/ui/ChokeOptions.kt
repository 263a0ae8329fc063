package ru.telvoza.ipscstat.app.ui

/**
 * Типовые обозначения чоков для быстрого выбора.
 */
object ChokeOptions {
    /**
     * Offered in this order; DEFAULT ("IC") is one of these entries.
     */
    val all = listOf("C", "IC", "M", "IM", "F")

    /** Обозначение по умолчанию. */
    const val DEFAULT = "IC"
}
