package com.example.myapplication

/**
 * Equality compares the label and marker lists element by element, in order.
 */
data class ExtractionRules(
    val priorityLabels: List<String>,
    val detailMarkers: List<String>,
    val summaryMarkers: List<String>,
    val allowMissingFields: Boolean
)
