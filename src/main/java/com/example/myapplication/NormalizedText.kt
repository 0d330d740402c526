/*
 * Bundles the raw text with its cleaned form, the extracted field values, a quality rating and a
 * fallback flag.
 */
package com.example.myapplication

data class NormalizedText(
    val original: String,
    val cleaned: String,
    val detectedFields: Map<String, List<String>>,
    val quality: TextQuality,
    val requiresAiFallback: Boolean
)
