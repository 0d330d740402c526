/*
 * Groups strings by the strings themselves, so Grouping operations such as eachCount() tally how
 * often each distinct string repeats.
 */
package com.example.myapplication

class RepeatedMoneySignalGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
