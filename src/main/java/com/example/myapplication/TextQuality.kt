package com.example.myapplication

/**
 * Reporte de calidad del texto extraído
 */
data class TextQuality(
    val score: Float,
    val isHighConfidence: Boolean,
    val isLowConfidence: Boolean,
    val issues: List<String>               // Lista de problemas encontrados
)
