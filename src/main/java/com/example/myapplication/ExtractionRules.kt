package com.example.myapplication

/**
 * Equality compares the header, column and footer lists element by element, in order.
 */
data class ExtractionRules(
    val headers: List<String>,
    val columns: List<String>,
    val footers: List<String>,
    val isSimple: Boolean
)
