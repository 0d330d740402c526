/*
 * Turns an index into a null content type after reading items[index], so an index outside the list
 * throws.
 */
package com.example.myapplication

private class IndexedItemContentType(val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
