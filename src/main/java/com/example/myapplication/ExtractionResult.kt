/*
 * Holds one extraction outcome: success flag, JSON data, normalized text, document type,
 * extraction rules, and an AI-fallback flag.
 */
package com.example.myapplication

import org.json.JSONObject

data class ExtractionResult(
    val success: Boolean,
    val data: JSONObject,
    val normalized: NormalizedText,
    val documentType: DocumentClassifier.DocumentType,
    val rules: ExtractionRules,
    val requiresAiFallback: Boolean
)
