/*
 * Draws one chip of the history day filter. The chip shows the day with its entry count, is
 * selected when the day equals diaActivo, and hands clicks to historialDiaFilterClick with the
 * shared filter state.
 */
package com.example.myapplication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Item de la lista de filtro de historial por día. */
@Composable
private fun OcrDayFilterItemContent(scope: LazyItemScope, i: Int, items: List<String>, porDia: Map<String, List<*>>, diaActivo: String, historialDiaFiltro: MutableState<String?>) {
    val dia      = items[i]
    // A day with no entry in porDia shows a count of 0.
    val count    = porDia[dia]?.size ?: 0
    val selected = diaActivo == dia
    FilterChip(
        selected = selected,
        onClick  = historialDiaFilterClick(dia, historialDiaFiltro),
        label    = { ChipLabel(dia, count) }
    )
}
