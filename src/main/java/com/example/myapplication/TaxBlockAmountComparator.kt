/*
 * Orders pairs by their Int second component only, so the first component never affects the order.
 */
package com.example.myapplication

import kotlin.comparisons.compareValues

class TaxBlockAmountComparator : Comparator<Pair<*, Int>> {
    override fun compare(
        a: Pair<*, Int>,
        b: Pair<*, Int>
    ): Int = compareValues(a.second, b.second)
}
