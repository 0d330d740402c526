/*
 * Adapts an item-based content-type function to the index-based form a lazy list calls.
 */
package com.example.myapplication

class AttendanceItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
